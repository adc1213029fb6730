/*
 * Lets the user edit a shared font option (style, size and two boolean flags) and a text string,
 * both held in static fields that other code reads through the static getters even after this view
 * is gone. onCreateView loads the option from the default shared preferences, where it is stored
 * as Gson JSON under "TextFont", and restores the controls from it. Each control then writes
 * straight into the static option, and most of them also refresh the preview. onDestroyView writes
 * the option back, so the stored value only changes once the view is torn down.
 */
package com.midania.crossstitcheditor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import java.lang.reflect.Field;

public class FontSettingsFragment extends Fragment
{
    /**
     * Static, so it outlives any one fragment instance; loadSettings replaces the object on every
     * onCreateView, so a reference taken earlier through getFontSettings keeps pointing at the old
     * object.
     */
    private static FontRegistry.FontOption fontSettings = new FontRegistry.FontOption();
    /**
     * Survives view recreation: onCreateView puts it back into the input box, and the text watcher
     * overwrites it on every edit.
     */
    private static String text = "";

    /**
     * Captured from the layout before any underline or strike flag is ORed in, so updatePreview
     * can rebuild the flags from a clean base.
     */
    private int styleFlags;         // base paint flags of the preview text
    private View rootView;

    public static FontRegistry.FontOption getFontSettings()
    {
        return fontSettings;
    }

    public static String getText()
    {
        return text;
    }

    private void loadSettings()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());

        Gson gson = new Gson();
        // A freshly constructed option serialized to JSON is the fallback, so the first run, with
        // no stored key, yields the default option.
        String fontJson = gson.toJson(new FontRegistry.FontOption());
        fontJson = settings.getString("TextFont", fontJson);
        fontSettings = gson.fromJson(fontJson, FontRegistry.FontOption.class);
    }

    private void updateStyle(boolean bold, boolean italic)
    {
        // Folds the two toggles into one Typeface style; for example, bold checked and italic
        // unchecked gives BOLD, and both checked gives BOLD_ITALIC.
        fontSettings.style = (bold) ? ((italic) ? Typeface.BOLD_ITALIC : Typeface.BOLD) : ((italic) ? Typeface.ITALIC : Typeface.NORMAL);
    }

    private void saveSettings()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CrossStitchEditorApplication.getAppContext());
        SharedPreferences.Editor editor = settings.edit();

        Gson gson = new Gson();
        String fontJson = gson.toJson(fontSettings);
        editor.putString("TextFont", fontJson);

        // commit writes synchronously, so the option is on disk before onDestroyView goes on.
        editor.commit();
    }

    private void updatePreview()
    {
        try
        {
            // Update
            //
            TextView tv = rootView.findViewById(R.id.preview_text);
            Typeface base = fontSettings.createTypeface();
            // The stored style is applied on top of the base typeface that the option builds, so
            // bold and italic work for any family.
            tv.setTypeface(Typeface.create(base, fontSettings.style));
            tv.setText(fontSettings.name);

            CheckBox underline = rootView.findViewById(R.id.button_underline);
            CheckBox strike = rootView.findViewById(R.id.button_strike);
            // A local copy starts from the base flags on every call, so unchecking a box really
            // removes its flag instead of leaving it set from an earlier call.
            int styleFlags = this.styleFlags;
            if (underline.isChecked())
            {
                styleFlags |= Paint.UNDERLINE_TEXT_FLAG;
            }
            if (strike.isChecked())
            {
                styleFlags |= Paint.STRIKE_THRU_TEXT_FLAG;
            }

            tv.setPaintFlags(styleFlags);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_font_settings, container, false);

        // Save preview text view base flags
        //
        TextView tv = rootView.findViewById(R.id.preview_text);
        // Read before updatePreview first changes the paint flags, so this holds the layout's own
        // flags.
        styleFlags = tv.getPaintFlags();

        // Must run before any control is initialised, because the toggles, the picker and the
        // preview all read fontSettings.
        loadSettings();

        // Text input field
        //
        final EditText textInput = rootView.findViewById(R.id.text_to_render);
        textInput.setText(text);
        textInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Hides the soft keyboard only when the text box loses focus, not when it gains
                // it.
                if (v.getId() == R.id.text_to_render && (!hasFocus))
                {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });
        // Registered after setText, so restoring the saved text does not pass through the watcher.
        textInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
									  int before, int count)
			{
                // Update the text
                //
                text = s.toString();
			}
		});

        // Toggle buttons for bold, italic, underline, strikethrough
        //
        final CheckBox boldToggle = rootView.findViewById(R.id.button_bold);
        final CheckBox italicToggle = rootView.findViewById(R.id.button_italic);
        // Turns the stored style integer back into the two checkbox states, the inverse of
        // updateStyle.
        boldToggle.setChecked(fontSettings.style == Typeface.BOLD || fontSettings.style == Typeface.BOLD_ITALIC);
        italicToggle.setChecked(fontSettings.style == Typeface.ITALIC || fontSettings.style == Typeface.BOLD_ITALIC);
        boldToggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // Both toggles are read together, so the style is always rebuilt from their
                // combined state and not just flipped for one bit.
                updateStyle(boldToggle.isChecked(), italicToggle.isChecked());
                updatePreview();
			}
		});
        italicToggle.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                updateStyle(boldToggle.isChecked(), italicToggle.isChecked());
                updatePreview();
			}
		});

        CheckBox underlineToggle = rootView.findViewById(R.id.button_underline);
        // This box mirrors fallbackUsed, and its checked state is also what adds the underline
        // flag in updatePreview.
        underlineToggle.setChecked(fontSettings.fallbackUsed);
        underlineToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FontSettingsFragment.fontSettings.fallbackUsed = underlineToggle.isChecked();
                updatePreview();
            }
        });
        CheckBox strikeToggle = rootView.findViewById(R.id.button_strike);
        // This box mirrors selected, and its checked state is also what adds the strike-through
        // flag in updatePreview.
        strikeToggle.setChecked(fontSettings.selected);
        strikeToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FontSettingsFragment.fontSettings.selected = strikeToggle.isChecked();
                updatePreview();
            }
        });

        // Picker for size
        //
        NumberPicker picker = rootView.findViewById(R.id.number_picker);
        try
        {
            // Reaches the private text field inside NumberPicker by reflection; setting an empty
            // filter array removes the input filters on the typed entry.
            Field inputTextField = NumberPicker.class.getDeclaredField("mInputText");
            inputTextField.setAccessible(true);
            ((EditText)inputTextField.get(picker)).setFilters(new InputFilter[0]);
        }
        catch (NoSuchFieldException e)
        {
            // If the field is missing or cannot be accessed, the trace is printed and the picker
            // keeps its default filters.
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }

        // The size range is set before setValue, so the stored size is placed within 7 to 99.
        picker.setMinValue(7);
        picker.setMaxValue(99);
        picker.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
			}
		});
        picker.setValue(fontSettings.size);

        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
		{
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal)
			{
                // Only the shared option is updated; the new size reaches the preferences when
                // onDestroyView saves it.
                FontSettingsFragment.fontSettings.size = picker.getValue();
			}
		});

        Button openFileButton = rootView.findViewById(R.id.button_open_file);
        openFileButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // The button shows a centred toast that names the feature as not implemented, and
                // nothing is loaded.
                CrossStitchEditorApplication.showToast(Gravity.CENTER,
                        getContext().getString(R.string.not_implemented) + ": " + getContext().getString(R.string.load_font_from_file));
            }
        });

        // Update the preview for selected options
        //
        updatePreview();

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Saved before the superclass tears the view down, so every change made while the view
        // existed is stored.
        saveSettings();

        super.onDestroyView();
    }
}
