/*
 * Shows a panel where the user picks how completed stitches are marked, either one stitch or a
 * whole area, and can mark or clear completion for the whole design. The chosen mode is kept in
 * default shared preferences under "CompletenessMode" as the enum constant's name. This lets the
 * static getter read it from anywhere through the application context. onAttach must run before
 * the view is built, because updateLabel reports the mode to the activity's callback. updateLabel
 * runs at the end of onCreateView and after each mode click. A mode click writes the preference
 * first and then refreshes the label, so the label and the callback see the new value.
 */
package com.midania.crossstitcheditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

public class CompletenessModeDialogFragment extends androidx.fragment.app.Fragment
{
    /**
     * Implemented by the host activity. It receives the mode on every label refresh, including
     * once when the view is first created, not only when the user changes the mode.
     */
    public interface CompletenessActionChangedCallback
    {
        void onCompletenessChanged(CompletenessModeDialogFragment.CompletenessMode new_action);
    }       
    
    /**
     * Constants are saved by name, so renaming one makes valueOf in getCompletenessMode throw for
     * a value saved under the old name.
     */
    public enum CompletenessMode {MARK_STITCH, MARK_AREA};
    
    private View rootView = null;
    private CompletenessActionChangedCallback callback;
        
    /**
     * Reads the saved name and converts it with valueOf, falling back to MARK_AREA when nothing
     * has been saved. A stored string that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static CompletenessModeDialogFragment.CompletenessMode getCompletenessMode()
    {
        return CompletenessModeDialogFragment.CompletenessMode.valueOf(
                PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext()).getString(
                    "CompletenessMode",
                    CompletenessModeDialogFragment.CompletenessMode.MARK_AREA.toString()));
    }
       
    /**
     * Reads the mode back from preferences rather than taking it as a parameter. That way the text
     * and the callback both reflect whatever was last committed.
     */
    private void updateLabel()
    {
        if(rootView == null)
        {
            // Not enough is set up yet to allow an update
            return;
        }
        
        TextView mode_label = rootView.findViewById(R.id.completeness_label);
        
        // Get the selected completeness mode
        CompletenessModeDialogFragment.CompletenessMode mode = getCompletenessMode();
        
        switch(mode)
        {
            case MARK_STITCH :
            {
                mode_label.setText(getContext().getResources().getString(R.string.mark_as_completed));
                break;
            }
            case MARK_AREA :
            {
                mode_label.setText(getContext().getResources().getString(R.string.mark_area_completed));
                break;
            }
            default :
            {
                break;
            }
        }
        
        // Runs even when the mode did not change, for example on first view creation. This needs
        // the callback that onAttach stored.
        callback.onCompletenessChanged(mode);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Only an Activity host is cast to the callback. With any other context the callback stays
        // null.
        if(!(context instanceof Activity))
        {
            return;
        }

        Activity activity = (Activity)context;

        try
        {
            // Retrieve the callback
            callback = (CompletenessModeDialogFragment.CompletenessActionChangedCallback) activity;
        }
        catch(ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException("Activity must implement CompletenessActionChangedCallback.");
        }

    }
   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {        
        rootView = inflater.inflate(R.layout.completeness_mode, container, false);
        
        // Handle mark all or clear buttons
        RadioButton complete_all_button = rootView.findViewById(R.id.completed_button);
        
        // Mark all and clear all act directly on a DesignView looked up by id. If no such view is
        // found, the click does nothing.
        complete_all_button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // getRootView climbs to the top of the window's view hierarchy, so the design view
                // is found outside this fragment's own layout.
                DesignView design = CompletenessModeDialogFragment.this.getView().getRootView().findViewById(R.id.design_view_designer);
                if(design != null)
                {
                    design.setCompleteAll(true);
                }
            }
        });
        
        RadioButton clear_all_button = rootView.findViewById(R.id.clear_all_button);
        
        clear_all_button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                DesignView design = CompletenessModeDialogFragment.this.getView().getRootView().findViewById(R.id.design_view_designer);
                if(design != null)
                {
                    design.setCompleteAll(false);
                }
            }
        });
    
        // Handle completeness actions
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        
        CompletenessModeDialogFragment.CompletenessMode current_mode = getCompletenessMode();
        
        RadioButton mark_stitch_button = rootView.findViewById(R.id.mark_stitch_button);
                
        mark_stitch_button.setChecked(current_mode == CompletenessModeDialogFragment.CompletenessMode.MARK_STITCH);
        mark_stitch_button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The save happens only when the click leaves this button checked.
                if(((RadioButton)view).isChecked())
                {
                    // Save the selected completeness mode
                    prefs.edit().putString(
                            "CompletenessMode", 
                            CompletenessModeDialogFragment.CompletenessMode.MARK_STITCH.toString()).commit();
                    // commit above writes synchronously, so updateLabel reads the new value back
                    // from preferences.
                    updateLabel();                                                                    
                }
            }
        });
               
        RadioButton mark_area_button = rootView.findViewById(R.id.mark_area_button);
        
        // Exactly one of the two buttons starts checked, because current_mode holds one of the two
        // constants.
        mark_area_button.setChecked(current_mode == CompletenessModeDialogFragment.CompletenessMode.MARK_AREA);
        mark_area_button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                if(((RadioButton)view).isChecked())
                {
                    // Save the selected completeness mode
                    prefs.edit().putString(
                            "CompletenessMode", 
                            CompletenessModeDialogFragment.CompletenessMode.MARK_AREA.toString()).commit();
                    updateLabel();                                                                    
                }
            }
        });        
        
        // Sets the initial label and sends the stored mode to the callback once.
        updateLabel();
        
        return rootView;
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity it was attached to.
        callback = null;
    }            
}
