/*
 * Presents a dialog that lists design names or exported image names and hands the chosen name to
 * the host activity to open, delete or view. The mode comes from the arguments bundle written by
 * newInstance. onAttach reads that mode, scans the mode's directory for matching files and builds
 * the adapter, which onCreateDialog then attaches to the list view. Because of this order, the
 * fragment needs a "mode" argument before it is attached. The list's height is half the activity
 * content height and is recomputed on each configuration change.
 */
package com.midania.crossstitcheditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class DesignFileDialogFragment extends androidx.fragment.app.DialogFragment
{    
    /**
     * OPEN and DELETE list design names in the root path. EXPORT lists PNG files in a subdirectory
     * named after the current design.
     */
    public enum FileDialogMode {OPEN, DELETE, EXPORT};
    
    /**
     * The host activity, cast in onAttach. It receives the selected name when OK is pressed.
     */
    TextCallback listener = null;
    private DesignListAdapter adapter = null;
    
    /**
     * Replaced in onAttach by the value from the arguments. It stays OPEN only until then.
     */
    private FileDialogMode mode = FileDialogMode.OPEN;
    
    /**
     * Uses the content view's current height, so it returns 0 before that view is laid out.
     * Example: a height of 1201 px gives (int)600.5 = 600.
     */
    private int getListHeight()
    {
        // Use half the height of the app content for the list view
        View app_content = this.getActivity().getWindow().findViewById(android.R.id.content);
        int half_height = (int)((double)app_content.getHeight() * 0.5);
        
        return half_height;
    }
    
    /**
     * Example: a root path of /r and a design name of abc give /r/abc for EXPORT and /r for the
     * other modes.
     */
    private String getDirectoryForMode(FileDialogMode m)
    {
        // If exporting use the design name as the directory
        return m == FileDialogMode.EXPORT ? 
                CrossStitchEditorApplication.getRootPath() + File.separator + CrossStitchEditorApplication.getDesignName() :
                    CrossStitchEditorApplication.getRootPath();
    }
    
    /**
     * The mode is stored as a serializable argument, so it survives re-creation of the fragment
     * and is read back in onAttach.
     */
    public static DesignFileDialogFragment newInstance(FileDialogMode m) 
    {
        DesignFileDialogFragment dialog = new DesignFileDialogFragment();

        Bundle mode_bundle = new Bundle();
        mode_bundle.putSerializable("mode", m);    
        dialog.setArguments(mode_bundle);

        return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {                     
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The inflated list layout becomes the dialog's custom view. Its add button is hidden
        // because this list only picks existing names.
        View list_view = inflater.inflate(R.layout.list, (ViewGroup)getView()); 
        list_view.findViewById(R.id.add_string_button).setVisibility(View.GONE);               
        
        final ListView list = list_view.findViewById(R.id.list_view);
        // adapter was built in onAttach, which runs before onCreateDialog.
        list.setAdapter(adapter);        
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getListHeight()));        
                
        int title;
        
        switch(mode)
        {
            case OPEN :
            {
                title = R.string.open_dialog_title;
                break;
            }
            case DELETE :
            {
                title = R.string.delete_dialog_title;
                break;
            }
            case EXPORT :
            {
                title = R.string.export_design_dialog_title;
                break;
            }
            default :
            {
                title = -1;
                break;
            }
        }
                              
        // Let the user know where designs are stored
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message shows the full directory being listed, including the design subdirectory in
        // EXPORT mode.
        builder.setView(list_view)
               .setTitle(title)
               .setMessage(getString(R.string.stored_designs_directory) + ": " + getDirectoryForMode(mode))
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override         
            public void onClick(DialogInterface dialog, int which)
            {
                // Each mode maps to a fixed callback: OPEN calls onOpenDesign, DELETE calls
                // onDeleteDesign, EXPORT calls onViewExportedFile. The activity must interpret the selected
                // name by which method receives it.
                switch(mode)
                {
                    case OPEN :
                    {
                        // The listener is reached only through OK. Cancel has a null handler and
                        // simply dismisses the dialog.
                        listener.onOpenDesign(adapter.getSelectedName());
                        break;
                    }
                    case DELETE :
                    {
                        listener.onDeleteDesign(adapter.getSelectedName());
                        break;
                    }
                    case EXPORT :
                    {
                        listener.onViewExportedFile(adapter.getSelectedName());
                        break;
                    }                    
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, null);
               
        // Create the AlertDialog object and return it
        return builder.create();
    }  
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        // A non-Activity context returns before the mode is read or the adapter is built, so
        // adapter stays null.
        if(!(context instanceof Activity))
        {
            return;
        }
        
        Activity activity = (Activity)context;     
                
        try 
        {
            // Retrieve the listener
            listener = (TextCallback)activity;
        }
        catch(ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement OnDesignDialogFragmentListener");
        }
        
        // getArguments() returns null without newInstance, which makes this line throw. The value
        // read here drives both the directory scan and the filter below.
        mode = (FileDialogMode)getArguments().get("mode");
                               
        // List all valid files in the directory for the current mode
        List<String> file_list = new ArrayList<>();
        String search_directory = getDirectoryForMode(mode);
        
        // With a null directory, file_list stays empty and the dialog shows an empty list.
        if(search_directory != null)
        {
            File root_dir = new File(search_directory);
            // The palette_name name (designname.png) is excluded from the export listing. The
            // -palette and -preview files are only reordered later.
            final String palette_name = CrossStitchEditorApplication.getDesignName() + ".png";
            final String default_palette_name = CrossStitchEditorApplication.getDesignName() + "-palette.png";
            final String default_preview_name = CrossStitchEditorApplication.getDesignName() + "-preview.png";

            // Get the list of matching files
            File[] images = root_dir.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File directory, String filename)
                {
                    boolean is_valid_file = false;

                    // Example for design abc: abc.png is rejected, abc-palette.PNG is accepted
                    // because the extension test lowercases first, and ABC-x.png is rejected
                    // because startsWith is case-sensitive.
                    if(mode == FileDialogMode.EXPORT)
                    {
                        // When exporting files only show previous exports
                        is_valid_file = !filename.equals(palette_name) &&
                                filename.startsWith(CrossStitchEditorApplication.getDesignName()) &&
                                    filename.toLowerCase().endsWith(".png");
                    }
                    else
                    {
                        // For other modes, only list valid designs
                        is_valid_file = new File(CrossStitchEditorApplication.getDesignFilePath(filename)).exists();
                    }

                    return is_valid_file;
                }
            });



            // listFiles returns null when the directory does not exist or cannot be read. In that
            // case the list stays empty.
            if(images != null)
            {
                for(File next_image: images)
                {
                    file_list.add(next_image.getName());
                }
                
                // Make sure the default palette and default preview are at the top of the list
                if(file_list.remove(default_palette_name))
                {
                    file_list.add(0, default_palette_name);
                }

                if(file_list.remove(default_preview_name))
                {
                    file_list.add(0, default_preview_name);
                }
            }
        }
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A second inflation supplies the context that is passed to the adapter.
        View list_view = inflater.inflate(R.layout.list, (ViewGroup)getView());                        
        list_view.findViewById(R.id.add_string_button).setVisibility(View.GONE);
        
        // EXPORT shows plain file names, and every other mode shows design entries.
        adapter = new DesignListAdapter(
                list_view.getContext(), 
                (mode == FileDialogMode.EXPORT ? DesignListAdapter.ListMode.FILE : DesignListAdapter.ListMode.DESIGN), 
                file_list);  
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // Get the list and update its size
        ListView list = getDialog().findViewById(R.id.list_view);
        // Re-applies the half-height rule so the list size follows the new screen configuration,
        // for example after a rotation.
        list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getListHeight()));
    }

}
