/*
 * List adapter that shows colours sorted by luminance, each row with its swatch and the name the
 * application gives it. It also keeps a selection set, which single mode leaves alone and multi
 * mode toggles when rows are tapped. The constructor sorts a private copy of the colours and loads
 * it into the ArrayAdapter. getFilter narrows the displayed items by name, while that sorted copy
 * stays the full source. selectColor and row taps both write to selectedColors, which
 * getSelectedColors returns directly.
 */
package com.midania.crossstitcheditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ColorListAdapter extends ArrayAdapter<Integer> {
    public enum SelectionMode {
        SingleSelection,
        MultiSelection
    }

    /**
     * Applies Rec. 601 weights to the RGB bytes of an ARGB int and truncates the result; alpha is
     * ignored. Pure green 0xFF00FF00 gives 149.
     */
    public static int luminance(Integer color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = (color >> 0) & 0xff;
        return (int)(r * 0.299f + g * 0.587f + b * 0.114f);
    }

    private final Context context;
    private final List<Integer> colors;
    /**
     * Shared with callers through getSelectedColors and with the click listeners created in
     * getView.
     */
    private List<Integer> selectedColors = new ArrayList<>();
    private SelectionMode mode = SelectionMode.MultiSelection;

    public ColorListAdapter(Context context, List<Integer> colors, SelectionMode mode) {
        super(context, R.layout.color_list_row);
        this.context = context;
        this.mode = mode;
        this.colors = new ArrayList<>(colors);

        // Darkest first; colours with equal luminance keep their input order because
        // Collections.sort is stable.
        Collections.sort(this.colors, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                return Float.compare(luminance(lhs), luminance(rhs));
            }
        });

        addAll(this.colors);
    }

    /**
     * Adds the colour only if it is absent and refreshes the rows so it shows highlighted in multi
     * mode. Returns its position among the items currently shown, or -1 when a filter has hidden
     * it.
     */
    public int selectColor(Integer color) {
        if (!selectedColors.contains(color)) {
            selectedColors.add(color);
            notifyDataSetChanged();
        }
        return getPosition(color);
    }

    public List<Integer> getSelectedColors() {
        return selectedColors;
    }

    @Override
    public Filter getFilter() {
        // Colour names come from the application object, so the context must belong to
        // CrossStitchEditorApplication.
        final CrossStitchEditorApplication app = (CrossStitchEditorApplication)getContext().getApplicationContext();
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A null constraint leaves count 0 and values null, which publishResults handles
                // like no match. Matching is a case-insensitive substring test over the full
                // sorted list.
                if (constraint != null) {
                    List<Integer> matchingColors = new ArrayList<>();
                    for (Integer color : colors) {
                        if (app.getColorName(color).toLowerCase().contains(constraint.toString().toLowerCase())) {
                            matchingColors.add(color);
                        }
                    }
                    filterResults.values = matchingColors;
                    filterResults.count = matchingColors.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                // With no matches the shown items stay as they were and observers are told the
                // data is invalid. Otherwise the items are replaced by the matches, still in
                // luminance order.
                if (filterResults != null && filterResults.count > 0) {
                    clear();
                    addAll((List)filterResults.values);
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so each row's highlight
        // is rebuilt from selectedColors.
        View rowView = inflater.inflate(R.layout.color_list_row, parent, false);

        final Integer item = getItem(position);
        switch (mode) {
            case SingleSelection:
                // Single mode gives rows the unselected colour and attaches no click listener.
                rowView.setBackgroundColor(getContext().getResources().getColor(R.color.color_list_unselected));
                break;
            case MultiSelection:
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // LTGRAY marks a row as selected. A tap flips the row between LTGRAY and
                        // WHITE and mirrors the change in selectedColors, reading the colour back
                        // from the swatch. Both the row and the swatch backgrounds must be plain
                        // colours for these casts.
                        int bgColor = ((ColorDrawable)view.getBackground()).getColor();
                        int fillColor = ((ColorDrawable)view.findViewById(R.id.colorImage).getBackground()).getColor();
                        if (bgColor == Color.LTGRAY) {
                            view.setBackgroundColor(Color.WHITE);
                            // The (Integer) cast makes remove delete that value rather than the
                            // element at index fillColor.
                            selectedColors.remove((Integer)fillColor);
                        } else {
                            view.setBackgroundColor(Color.LTGRAY);
                            selectedColors.add((Integer)fillColor);
                        }
                    }
                });
                if (selectedColors.contains(item)) {
                    rowView.setBackgroundColor(Color.LTGRAY);
                }
                break;
        }

        CrossStitchEditorApplication app = (CrossStitchEditorApplication)rowView.getContext().getApplicationContext();
        TextView textView = rowView.findViewById(R.id.colorName);
        textView.setText(app.getColorName(item));
        ImageView imageView = rowView.findViewById(R.id.colorImage);
        imageView.setBackgroundColor(item);

        return rowView;
    }
}
