/*
 * Dialog for choosing colours to add. It lists the application's unused colours in a
 * multi-selection ColorListAdapter and lets a search box jump to and select a colour through
 * scrollToColor. When the dialog stops, it passes the adapter's selected colours to the owning
 * fragment, which must implement ColorsSelectedListener.
 */
package com.midania.crossstitcheditor;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerDialog extends Dialog implements ColorAutoCompleteTextView.ColorSelectionListener {
    public interface ColorsSelectedListener {
        void onColorsSelected(List<Integer> colors);
    }

    ColorsSelectedListener listener = null;

    public ColorPickerDialog(Fragment fragment) {
        super(fragment.getActivity());

        try {
            // A fragment that does not implement the interface fails here, when the dialog is
            // built, rather than when it closes.
            this.listener = (ColorsSelectedListener)fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString() + " must implement OnColorSelectDialogListener");
        }
    }

    @Override
    public void scrollToColor(Integer color) {
        ListView colorList = findViewById(R.id.colorList);
        // The list exists only after onCreate has set the content view, so an earlier call does
        // nothing.
        if (colorList == null) {
            return;
        }

        ColorListAdapter adapter = (ColorListAdapter)colorList.getAdapter();
        if (adapter == null) {
            return;
        }

        // selectColor marks the colour and returns its row, which is then scrolled to the top over
        // 300 ms.
        colorList.smoothScrollToPositionFromTop(adapter.selectColor(color), 0, 300);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.color_picker_dialog);

        ListView colorList = findViewById(R.id.colorList);
        ArrayList<Integer> unusedColors = new ArrayList<>(CrossStitchEditorApplication.getUnusedColors());
        colorList.setAdapter(new ColorListAdapter(getContext(), unusedColors, ColorListAdapter.SelectionMode.MultiSelection));

        ColorAutoCompleteTextView colorSearchBox = findViewById(R.id.colorSearchBox);
        colorSearchBox.setColorSelectionListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The listener receives the adapter's own selection list, which may be empty.
        if (listener != null) {
            ListView colorList = findViewById(R.id.colorList);
            listener.onColorsSelected(((ColorListAdapter)colorList.getAdapter()).getSelectedColors());
        }
    }
}
