/*
 * List adapter for the colour palette, one row per ColorEntry showing its name, stitch count,
 * swatch and icon. Tapping a row makes its colour the application's selected colour and highlights
 * it. The icon button opens IconSelectDialog for that row unless no icons are left. The visibility
 * button toggles the entry's flag and refreshes the fragment's show-all button.
 */
package com.midania.crossstitcheditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

public class ItemAdapter extends ArrayAdapter<ColorEntry> {
    private final Context context;
    private final List<ColorEntry> items;

    public ItemAdapter(Context context, List<ColorEntry> items) {
        super(context, R.layout.color_row, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call. When the list is empty, the bare layout is returned
        // without data or listeners.
        View rowView = inflater.inflate(R.layout.color_row, parent, false);
        if (this.items.isEmpty()) {
            return rowView;
        }

        final ListView listView = (ListView)parent;
        final CrossStitchEditorApplication app = (CrossStitchEditorApplication)rowView.getContext().getApplicationContext();
        // Out-of-range positions fall back to the first entry instead of throwing.
        final ColorEntry colorEntry = (position >= 0 && position < this.items.size() ? this.items.get(position) : this.items.get(0));
        // Highlights the row whose colour the application holds as selected; equals compares the
        // Integer values.
        if (colorEntry.getColor().equals(CrossStitchEditorApplication.getSelectedColor())) {
            rowView.setBackgroundColor(Color.LTGRAY);
        }
        final ColorEntry selected = colorEntry;
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the highlight from every row on screen. getChildAt returns null for
                // indexes past the laid-out children, and those are skipped.
                for (int i = 0; i < listView.getCount(); ++i) {
                    View view = listView.getChildAt(i);
                    if (view != null) {
                        view.setBackgroundColor(Color.WHITE);
                    }
                }
                v.setBackgroundColor(Color.LTGRAY);
                CrossStitchEditorApplication.setSelectedColor(selected.getColor());
            }
        });

        TextView textView = rowView.findViewById(R.id.colorName);
        final TextView stitchCountView = rowView.findViewById(R.id.colorStitchCount);
        ImageView imageView = rowView.findViewById(R.id.colorImage);
        ImageButton iconButton = rowView.findViewById(R.id.colorIcon);
        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is given the row position and whatever fragment is currently in
                // R.id.container.
                FragmentActivity activity = (FragmentActivity)ItemAdapter.this.getContext();
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                IconSelectDialog dialog = new IconSelectDialog(position, fragment);
                // When the palette's size equals getColorCount, a toast says no icons remain and
                // the dialog is not shown.
                if (app.getColors().size() == app.getColorCount()) {
                    CrossStitchEditorApplication.showToast(Gravity.CENTER, ItemAdapter.this.getContext().getString(R.string.error_no_more_icons));
                } else {
                    dialog.show();
                }
            }
        });
        ImageButton visibilityButton = rowView.findViewById(R.id.colorVisibility);
        visibilityButton.setSelected(colorEntry.isSelected());
        visibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is toggled first and its new state is then copied into the entry, so
                // the two stay equal.
                view.setSelected(!view.isSelected());
                selected.setSelected(view.isSelected());
                FragmentActivity activity = (FragmentActivity)ItemAdapter.this.getContext();
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                // The fragment in R.id.container must have a view containing the show-all button.
                // That button is selected while hasVisibleColor reports any visible colour.
                ImageButton visibilityAllButton = fragment.getView().findViewById(R.id.colorsVisibility);
                visibilityAllButton.setSelected(app.hasVisibleColor());
            }
        });
        textView.setText(colorEntry.getName());
        stitchCountView.setText("(" + colorEntry.getCount() + ")");
        imageView.setBackgroundColor(colorEntry.getColor());
        int iconIndex = colorEntry.getIconIndex();
        // An icon index outside the loaded icon list leaves the button with its layout image.
        if (iconIndex >= 0 && iconIndex < app.getPaletteIcons().size()) {
            Bitmap bitmap = app.getPaletteIcons().get(iconIndex);
            iconButton.setImageBitmap(bitmap);
        }

        return rowView;
    }
}
