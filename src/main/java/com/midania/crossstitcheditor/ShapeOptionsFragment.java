/*
 * Rectangle and ellipse options panel. setShape loads the saved shape type, fill style and border
 * width from the default preferences into the ShapeTool, and it must run before onCreateView,
 * which otherwise returns the bare layout. The view holds a border-width picker and four radio
 * buttons, one for each shape and fill pair. Each change updates the shared shape and calls
 * refreshShapeLabel, which saves type and fill and rebuilds the summary text. Button changes are
 * also reported to the hosting activity through ShapeChangedCallback, which onAttach takes from
 * the activity and onDetach clears.
 */
package com.midania.crossstitcheditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.midania.crossstitcheditor.ShapeTool.ShapeFillStyle;
import com.midania.crossstitcheditor.ShapeTool.ShapeType;

import java.lang.reflect.Field;

public class ShapeOptionsFragment extends Fragment {

    public interface ShapeChangedCallback {
        void onShapeChanged(ShapeTool shape);
    }

    /**
     * Null before onAttach and after onDetach.
     */
    private ShapeChangedCallback listener;

    private ShapeTool shape = null;
    private View view = null;

    /**
     * The fill style is stored as its enum name and defaults to ALL; a stored string that matches
     * no constant makes valueOf throw IllegalArgumentException.
     */
    public static ShapeFillStyle getSavedFillType()
    {
        Context c = CrossStitchEditorApplication.getAppContext();
        String prefVal = PreferenceManager
                .getDefaultSharedPreferences(c)
                .getString("FillShape", ShapeFillStyle.ALL.toString());
        return ShapeFillStyle.valueOf(prefVal);
    }
    /**
     * Stored as the enum name, defaulting to RECTANGLE, and parsed the same way as the fill style.
     */
    public static ShapeType getSavedDrawShape()
    {
        Context c = CrossStitchEditorApplication.getAppContext();
        String prefVal = PreferenceManager
                .getDefaultSharedPreferences(c)
                .getString("DrawShape", ShapeType.RECTANGLE.toString());
        return ShapeType.valueOf(prefVal);
    }
    /**
     * A whole number kept as a string; the default "0" means no border, which refreshShapeLabel
     * leaves out of the label.
     */
    private static int getSavedShapeWidth()
    {
        Context c = CrossStitchEditorApplication.getAppContext();
        return Integer.valueOf(
                PreferenceManager.getDefaultSharedPreferences(c).getString("ShapeWidth", "0"));
    }

    /**
     * Does three things: drops picker focus and hides the keyboard, saves type and fill, and
     * rebuilds the label. It does nothing until onCreateView has set view.
     */
    private void refreshShapeLabel() {
        if (view == null) {
            return;
        }

        // close the number picker and hide the keyboard
        NumberPicker numberPicker = view.findViewById(R.id.npShapeWidth);
        numberPicker.clearFocus();

        // Failures such as a missing context are ignored so that the save and label steps still
        // run.
        try {
            Context context = getContext();
            InputMethodManager inputManager = (InputMethodManager)context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {

        }

        Context context = getContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Type and fill are saved here, while the border width is saved only by the picker
        // listener.
        preferences.edit().putString("DrawShape", shape.getShapeType().toString()).apply();
        preferences.edit().putString("FillShape", shape.getFillStyle().toString()).apply();

        TextView tvShapeText = view.findViewById(R.id.tvShapeText);
        String shapeText = "";
        // Only RECTANGLE and ELLIPSE add a name; any other type leaves the text empty, so it would
        // begin with ", ".
        switch (shape.getShapeType()) {
            case RECTANGLE:
                shapeText += getContext().getResources().getString(R.string.shape_rectangle);
                break;
            case ELLIPSE:
                shapeText += getContext().getResources().getString(R.string.shape_ellipse);
                break;
        }
        // Only a marker for a non-zero border is added, not the number: an ellipse with width 2
        // and BORDER fill reads ellipse, border width, outline.
        if (shape.getStrokeWidth() != 0) {
            shapeText += ", " + getContext().getResources().getString(R.string.shape_border_width);
        }
        switch (shape.getFillStyle()) {
            case ALL:
                shapeText += ", " + getContext().getResources().getString(R.string.shape_filled);
                break;
            case BORDER:
                shapeText += ", " + getContext().getResources().getString(R.string.shape_outline);
                break;
        }
        tvShapeText.setText(shapeText);
    }

    public void setShape(ShapeTool shapeTool) {
        this.shape = shapeTool;
        this.shape.setShapeType(ShapeOptionsFragment.getSavedDrawShape());
        this.shape.setFillStyle(ShapeOptionsFragment.getSavedFillType());
        // setShape applies the saved values at once, so the shape matches the preferences before
        // any view exists.
        this.shape.setStrokeWidth(ShapeOptionsFragment.getSavedShapeWidth());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Non-activity contexts leave listener unset.
        if (!(context instanceof Activity)){
            return;
        }

        Activity activity = (Activity) context;
        try {
            // A host that does not implement the callback fails here, at attach time, with a
            // clearer message.
            listener = (ShapeChangedCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ShapeChangedCallback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.shape_options, parentContainer, false);

        if (shape == null) {
            Log.i("Shape Error", "Shape is null!");
            return view;
        }

        // Read once to set the initial checked button, matching what setShape loaded into the
        // shape.
        final ShapeType savedShapeType = getSavedDrawShape();
        final ShapeFillStyle savedFillStyle = getSavedFillType();

        // set up the number picker
        NumberPicker numberPicker = view.findViewById(R.id.npShapeWidth);
        Field f = null;
        try {
            f = NumberPicker.class.getDeclaredField("mInputText");
            f.setAccessible(true);
            EditText inputText = (EditText) f.get(numberPicker);
            inputText.setFilters(new InputFilter[0]);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        numberPicker.setMinValue(0);
        // The border can be as wide as the larger design side: a 120 by 80 design allows 0 to 120.
        numberPicker.setMaxValue(Math.max(
                CrossStitchEditorApplication.getWidth(),
                CrossStitchEditorApplication.getHeight()));
        numberPicker.setValue(getSavedShapeWidth());
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                // A line keeps the fractional width set by the line panel, so this picker leaves
                // it alone.
                if (shape.getShapeType() == ShapeTool.ShapeType.LINE)
                    return;

                shape.setStrokeWidth(picker.getValue());
                refreshShapeLabel();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
                // Width changes update the label and preference but are not reported through
                // onShapeChanged.
                preferences.edit()
                        .putString("ShapeWidth", String.valueOf((int)shape.getStrokeWidth()))
                        .apply();
            }
        });

        // set up the ellipse border button
        RadioButton ellipseBorderButton = view.findViewById(R.id.rbEllipseBorder);
        // Checked only when both the saved type and the saved fill match this button.
        ellipseBorderButton.setChecked(savedShapeType == ShapeType.ELLIPSE
                && savedFillStyle == ShapeFillStyle.BORDER);
        ellipseBorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onClick runs after the radio button toggles, so the shape changes only when it
                // ends up checked; the three handlers below follow the same pattern with their own
                // type and fill.
                boolean checked = ((RadioButton) view).isChecked();
                if (checked) {
                    shape.setShapeType(ShapeType.ELLIPSE);
                    shape.setFillStyle(ShapeFillStyle.BORDER);
                    refreshShapeLabel();
                    listener.onShapeChanged(shape);
                }
            }
        });

        // set up the ellipse "all" button
        RadioButton ellipseAllButton = view.findViewById(R.id.rbEllipseAll);
        ellipseAllButton.setChecked(savedShapeType == ShapeType.ELLIPSE
                && savedFillStyle == ShapeFillStyle.ALL);
        ellipseAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((RadioButton) view).isChecked();
                if (checked) {
                    shape.setShapeType(ShapeType.ELLIPSE);
                    shape.setFillStyle(ShapeFillStyle.ALL);
                    refreshShapeLabel();
                    listener.onShapeChanged(shape);
                }
            }
        });

        // set up the rectangle border button
        RadioButton rectangleBorderButton = view.findViewById(R.id.rbRectBorder);
        rectangleBorderButton.setChecked(savedShapeType == ShapeType.RECTANGLE
                && savedFillStyle == ShapeFillStyle.BORDER);
        rectangleBorderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((RadioButton) view).isChecked();
                if (checked) {
                    shape.setShapeType(ShapeType.RECTANGLE);
                    shape.setFillStyle(ShapeFillStyle.BORDER);
                    refreshShapeLabel();
                    listener.onShapeChanged(shape);
                }
            }
        });

        // set up the rectangle "all" button
        RadioButton rectangleAllButton = view.findViewById(R.id.rbRectAll);
        rectangleAllButton.setChecked(savedShapeType == ShapeType.RECTANGLE
                && savedFillStyle == ShapeFillStyle.ALL);
        rectangleAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = ((RadioButton) view).isChecked();
                if (checked) {
                    shape.setShapeType(ShapeType.RECTANGLE);
                    shape.setFillStyle(ShapeFillStyle.ALL);
                    refreshShapeLabel();
                    listener.onShapeChanged(shape);
                }
            }
        });

        // Sets the first label text and also saves the current type and fill.
        refreshShapeLabel();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        listener = null;
    }
}
