/*
 * Line-tool panel: a number picker from 1 to 10, shown as percentages, sets the shape's stroke
 * width to value/10 and saves it as a string under "LineWidth". Two radio buttons show the current
 * beginning and ending anchor images and open AnchorSelectDialog, which reports back through
 * onAnchorSelected to swap the button image. setShape must be called before the view is created,
 * because without a shape onCreateView returns the bare layout with no listeners. The picker reads
 * the saved width on creation and writes it on every change, so the preference carries the width
 * between panels and sessions.
 */
package com.midania.crossstitcheditor;

import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.text.NumberFormat;

public class LineWidthFragment extends Fragment implements AnchorSelectDialog.OnAnchorSelectListener {

    private ShapeTool shape = null;
    private View rootView = null;

    /**
     * The width is stored as a string fraction, parsed as a float; the default "1" is full width,
     * and a non-numeric value throws NumberFormatException.
     */
    private static float getLineWidthPref()
    {
        return Float.valueOf(PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext()).getString("LineWidth", "1"));
    }

    @Override
    public void onAnchorSelected(AnchorSelectDialog.AnchorSide side, Point anchorOffset, Drawable image) {
        // Any side other than Beginning updates the ending button. This expects onCreateView to
        // have set rootView.
        if (side == AnchorSelectDialog.AnchorSide.Beginning) {
            RadioButton beginningAnchorButton = rootView.findViewById(R.id.rbBeginningAnchor);
            beginningAnchorButton.setButtonDrawable(image);
        }
        else {
            RadioButton endingAnchorButton = rootView.findViewById(R.id.rbEndingAnchor);
            endingAnchorButton.setButtonDrawable(image);
        }
    }

    /**
     * Switches the shared shape to a line and applies the saved width as soon as this panel
     * receives it.
     */
    public void setShape(ShapeTool shapeTool) {
        this.shape = shapeTool;
        this.shape.setShapeType(ShapeTool.ShapeType.LINE);
        this.shape.setStrokeWidth(getLineWidthPref());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.line_width, parentContainer, false);

        if (shape == null) {
            Log.i("Shape Error", "Shape is null!");
            return rootView;
        }

        // set up the number picker
        NumberPicker numberPicker = rootView.findViewById(R.id.npLineWidth);
        Field f = null;
        try {
            // Reaches NumberPicker's private "mInputText" field to clear its input filters; if the
            // field is absent or inaccessible the error is printed and setup continues with the
            // default filters.
            f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(numberPicker);
            inputText.setFilters(new InputFilter[0]);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        final NumberPicker npLineWidth = numberPicker;
        numberPicker.setMinValue(1);
        numberPicker.setMaxValue(10);
        numberPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                NumberFormat percentFormat = NumberFormat.getPercentInstance();
                // Value 5 gives 5/10 = 0.5, formatted for the current locale, for example "50%".
                return percentFormat.format((float) value / npLineWidth.getMaxValue());
            }
        });

        numberPicker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        // The saved fraction maps back to a picker step: 0.5 gives 5 and 1 gives 10; the cast
        // truncates, so 0.35 gives 3.
        int pickerPos = (int) (getLineWidthPref() * numberPicker.getMaxValue());
        numberPicker.setValue(pickerPos);
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // The shape is shared with other panels, so changes are ignored once it has been
                // switched away from a line.
                if (shape.getShapeType() != ShapeTool.ShapeType.LINE)
                    return;

                // Saved in the same fraction form that getLineWidthPref parses, for example step 3
                // gives "0.3".
                float val = (float) picker.getValue() / picker.getMaxValue();
                shape.setStrokeWidth(val);
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
                preferences.edit().putString("LineWidth", String.valueOf(val)).apply();
            }
        });

        // set up the "beginning anchor" button
        RadioButton beginningAnchorsButton = rootView.findViewById(R.id.rbBeginningAnchor);
        // Both buttons start unchecked and show the anchor bitmaps AnchorSelectDialog currently
        // holds.
        beginningAnchorsButton.setButtonDrawable(new BitmapDrawable(getResources(), AnchorSelectDialog.getAnchorBitmap(AnchorSelectDialog.AnchorSide.Beginning)));
        beginningAnchorsButton.setChecked(false);
        beginningAnchorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This fragment is passed as the listener, so the chosen anchor arrives in
                // onAnchorSelected and updates the matching button.
                AnchorSelectDialog dialog = new AnchorSelectDialog(AnchorSelectDialog.AnchorSide.Beginning, LineWidthFragment.this);
                dialog.show();
            }
        });

        // set up the "ending anchor" button
        RadioButton endingAnchorsButton = rootView.findViewById(R.id.rbEndingAnchor);
        endingAnchorsButton.setButtonDrawable(new BitmapDrawable(getResources(), AnchorSelectDialog.getAnchorBitmap(AnchorSelectDialog.AnchorSide.Ending)));
        endingAnchorsButton.setChecked(false);
        endingAnchorsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnchorSelectDialog dialog = new AnchorSelectDialog(AnchorSelectDialog.AnchorSide.Ending, LineWidthFragment.this);
                dialog.show();
            }
        });

        return rootView;
    }
}
