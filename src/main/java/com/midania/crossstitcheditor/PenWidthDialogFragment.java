/*
 * Shows a number picker for the pen width, limited to 1 through 10, and keeps the choice as a
 * string under "PenWidth" in default shared preferences. The static getter parses that string and
 * returns 1 when nothing has been saved, so other code can read the width without this fragment.
 * Each change in the picker is saved at once with apply.
 */
package com.midania.crossstitcheditor;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class PenWidthDialogFragment extends androidx.fragment.app.Fragment
{
    private View rootView = null;
    /**
     * Holds the last picked value. Only the change listener writes it.
     */
    private int penWidth = 1;
        
    public static int getSavedPenWidth()
    {
        // Integer.valueOf throws NumberFormatException if the stored string is not a whole number.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext()).getString("PenWidth", "1"));
    }

   
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        rootView = inflater.inflate(R.layout.pen_width, container, false);
               
        NumberPicker widthPicker = rootView.findViewById(R.id.penWidthPicker);
        
        // Use reflection to clear the input filters of the picker's text field
        try 
        {
            // mInputText is a private field of the platform NumberPicker. If the lookup fails, the
            // exception is printed and the picker keeps its own filters.
            Field field = NumberPicker.class.getDeclaredField("mInputText");
            field.setAccessible(true);
            ((EditText)field.get(widthPicker)).setFilters(new InputFilter[0]);
        } 
        catch (NoSuchFieldException e1) 
        {           
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {           
            e1.printStackTrace();
        }
        
        // set min/max values and restore saved width value
        widthPicker.setMinValue(1);
        widthPicker.setMaxValue(10);        
        // Set after the min and max so the saved width is placed within the 1 to 10 range.
        widthPicker.setValue(PenWidthDialogFragment.getSavedPenWidth());
                
        widthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Save the selected pen width
                penWidth = picker.getValue();                
                // apply writes to disk in the background, but the in-memory preferences update at
                // once, so getSavedPenWidth sees the new value immediately.
                PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext())
                    .edit().putString("PenWidth", String.valueOf(penWidth)).apply();               
            }           
        });		
					
		return rootView;
    }
}
