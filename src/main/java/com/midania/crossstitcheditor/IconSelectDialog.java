/*
 * Shows a title-less dialog with a grid of the palette icons that no color entry uses yet. When
 * the user taps one, its bitmap goes back, together with the color position given at construction,
 * to the owning fragment through OnIconSelectDialogListener, and the dialog closes. The owning
 * fragment must implement that interface, or the constructor throws.
 */
package com.midania.crossstitcheditor;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class IconSelectDialog extends Dialog
{
    /**
     * Passed back to the listener unchanged; it is not the grid index of the tapped icon.
     */
    final int position;         // index in colors of the calling element
    OnIconSelectDialogListener listener;

    public IconSelectDialog(int position, Fragment fragment)
    {
        super(fragment.getActivity());
        this.position = position;

        try
        {
            listener = (OnIconSelectDialogListener) fragment;
        }
        catch (ClassCastException e)
        {
            // Rethrown with a message that names the fragment, so a wrong host shows up as soon as
            // the dialog is built.
            throw new ClassCastException(fragment.toString() + " must implement OnIconSelectDialogListener");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView (R.layout.icon_select);

        //
        // Set up the grid with the icons that can be applied for the element
        //
        final CrossStitchEditorApplication application = (CrossStitchEditorApplication)(getContext().getApplicationContext());
        GridView gridview = findViewById(R.id.gridView);

        // Leave out the icons that are already used by the colors
        List<Bitmap> unusedIcons = new ArrayList<>(application.getPaletteIcons());
        // Works on a copy, so removing icons here leaves the application's palette list untouched;
        // entries whose index is out of range, such as a negative one, are skipped.
        for ( ColorEntry entry : application.getColors() )
        {
            try
            {
                int index = entry.getIconIndex();
                if (index >= 0 && index < application.getPaletteIcons().size())
                {
                    // Removes the first element equal to that palette bitmap, so an icon used by
                    // two colors is removed only once per use.
                    unusedIcons.remove(application.getPaletteIcons().get(index));
                }
            }
            catch (Exception e)
            {
                // A failure on one entry shows the fatal-error message, but the loop still goes on
                // to the remaining colors.
                CrossStitchEditorApplication.showFatalError(application.getString(R.string.fatal_error), android.R.drawable.stat_sys_warning);
            }
        }

        gridview.setAdapter(new BitmapAdapter(getContext(), unusedIcons));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                if ( listener != null )
                {
                    ImageView iv = v.findViewById(R.id.listlineicon);
                    // The bitmap is read back from the tapped cell's ImageView, so the adapter's
                    // cell layout must hold listlineicon with a BitmapDrawable; the inner position
                    // parameter shadows the field, hence the qualified access.
                    listener.onIconSelected(IconSelectDialog.this.position, ((BitmapDrawable) iv.getDrawable()).getBitmap());
                }

                // The dialog closes after any tap, even when no listener is set.
                dismiss();
            }
        });
    }

    public interface OnIconSelectDialogListener
    {
        void onIconSelected(int color_position, Bitmap icon);
    }
}
