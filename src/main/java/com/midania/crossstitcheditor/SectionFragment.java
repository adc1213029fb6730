/*
 * Palette screen: lists the design's colours through ItemAdapter and shows the fabric name with
 * the colour count. Its buttons remove the selected colour, add colours and show or hide all
 * colours. Adding opens ColorPickerDialog, which calls back into onColorsSelected, and the icon
 * dialog calls onIconSelected. Both callbacks and the remove button update the application's
 * colour data and then invalidate the list's views so the rows are rebuilt.
 */
package com.midania.crossstitcheditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;

public class SectionFragment extends Fragment implements
        ColorPickerDialog.ColorsSelectedListener,
        IconSelectDialog.OnIconSelectDialogListener {

    /**
     * The section number goes in the arguments bundle so it survives recreation; onAttach reads it
     * to set the title.
     */
    public static SectionFragment newInstance(int sectionNumber) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The system recreates fragments through a public no-argument constructor, so the section
     * number must come through newInstance.
     */
    public SectionFragment() {
    }

    @Override
    public void onColorsSelected(List<Integer> colors) {
        CrossStitchEditorApplication app = (CrossStitchEditorApplication)getActivity().getApplicationContext();

        app.addColors(colors);

        ListView colorList = getView().findViewById(R.id.colorList);
        // invalidateViews redraws the visible rows so they are rebuilt from the adapter's data.
        colorList.invalidateViews();

        TextView materialView = getView().findViewById(R.id.materialName);
        // The label is the fabric name, a space, then the number of colours, refreshed after the
        // additions.
        materialView.setText(app.getFabricName() + " " + app.getColors().size());
    }

    @Override
    public void onIconSelected(int position, Bitmap icon) {
        CrossStitchEditorApplication app = (CrossStitchEditorApplication)getActivity().getApplicationContext();

        app.setColorBitmap(position, icon);

        ListView colorList = getView().findViewById(R.id.colorList);
        colorList.invalidateViews();
    }

    // Deprecated method for onAttach().
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast assumes the host is MainActivity, and the title follows the section number
        // passed to newInstance.
        MainActivity mainActivity = (MainActivity)activity;
        mainActivity.setTitleForStep(getArguments().getInt("section_number"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.section_main, container, false);

        final CrossStitchEditorApplication app = (CrossStitchEditorApplication)getActivity().getApplicationContext();
        // Runs before the adapter is built, so rows are created only after the counts are
        // refreshed.
        app.refreshColorCounts();

        final TextView materialView = rootView.findViewById(R.id.materialName);
        materialView.setText(app.getFabricName() + " " + app.getColors().size());

        final ListView colorList = rootView.findViewById(R.id.colorList);
        ItemAdapter adapter = new ItemAdapter(getActivity(), app.getColors());
        colorList.setAdapter(adapter);

        ImageButton removeButton = rootView.findViewById(R.id.colorRemove);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A selected colour of 0 is treated as none chosen, and a toast is shown instead
                // of the confirmation dialog.
                if (CrossStitchEditorApplication.getSelectedColor() == 0) {
                    CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.error_remove_color_null));
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.button_remove_color_hint));
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The selected colour is read again on confirm, so whatever is selected
                        // when Yes is tapped is removed.
                        app.removeColor(CrossStitchEditorApplication.getSelectedColor());
                        materialView.setText(app.getFabricName() + " " + app.getColors().size());
                        colorList.invalidateViews();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        final Fragment self = this;
        ImageButton addButton = rootView.findViewById(R.id.colorAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Colours can be added only once a design exists; an empty design gives a toast
                // instead.
                if (app.getDesign().isEmpty()) {
                    CrossStitchEditorApplication.showToast(Gravity.CENTER, getString(R.string.error_add_color_null));
                    return;
                }

                // self is passed because inside the listener this is the click listener, while the
                // dialog needs the fragment as its ColorsSelectedListener.
                ColorPickerDialog dialog = new ColorPickerDialog(self);
                dialog.show();
            }
        });

        ImageButton visibilityButton = rootView.findViewById(R.id.colorsVisibility);
        visibilityButton.setSelected(app.hasVisibleColor());
        visibilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the show-all button, then applies its new state to every colour entry.
                view.setSelected(!view.isSelected());
                for (ColorEntry c : app.getColors()) {
                    c.setSelected(view.isSelected());
                }

                // The ListView holds children only for on-screen rows, so the child index is the
                // position minus the first visible position. Off-screen rows pick up the entry
                // state when ItemAdapter rebuilds them.
                for (int i = colorList.getFirstVisiblePosition(); i <= colorList.getLastVisiblePosition(); ++i) {
                    View v = colorList.getChildAt(i - colorList.getFirstVisiblePosition());
                    ImageButton rowVisibilityButton = v.findViewById(R.id.colorVisibility);
                    rowVisibilityButton.setSelected(view.isSelected());
                }
            }
        });

        return rootView;
    }
}
