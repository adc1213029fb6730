package com.midania.crossstitcheditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search box that suggests the names of the unused colours. Picking a suggestion, or pressing
 * Enter on a full colour name, reports that colour to the listener.
 */
public class ColorAutoCompleteTextView extends AutoCompleteTextView {
	public interface ColorSelectionListener {
		void scrollToColor(Integer color);
	}

	private ColorSelectionListener listener = null;

	// Keyed by the lower-case name, so matching ignores case.
	private final Map<String, Integer> colorsByName = new HashMap<>();

	public ColorAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorAutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	public void setColorSelectionListener(ColorSelectionListener listener) {
		this.listener = listener;
	}

	private void init() {
		CrossStitchEditorApplication app = (CrossStitchEditorApplication) getContext().getApplicationContext();

		List<String> names = new ArrayList<>();
		for (Integer color : CrossStitchEditorApplication.getUnusedColors()) {
			String name = app.getColorName(color);
			names.add(name);
			colorsByName.put(name.toLowerCase(), color);
		}
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, names));
		setThreshold(1);
		// Single line, so Enter arrives as an editor action instead of a new line.
		setSingleLine(true);

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectColor(String.valueOf(parent.getItemAtPosition(position)));
			}
		});

		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter reports both its down and up; only the down selects.
				if (event != null && event.getAction() != KeyEvent.ACTION_DOWN)
					return true;
				return selectColor(String.valueOf(v.getText()));
			}
		});
	}

	/**
	 * Returns false when the text is no colour's name.
	 */
	private boolean selectColor(String name) {
		Integer color = colorsByName.get(name.trim().toLowerCase());
		if (color == null)
			return false;

		if (listener != null)
			listener.scrollToColor(color);
		return true;
	}
}
