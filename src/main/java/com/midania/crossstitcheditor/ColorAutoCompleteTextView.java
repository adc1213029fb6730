package com.midania.crossstitcheditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;

/**
 * Search box of the colour picker: it suggests the unused colours whose names hold the typed
 * text, and reports the colour picked from the suggestions to the listener.
 */
public class ColorAutoCompleteTextView extends AutoCompleteTextView {
	public interface ColorSelectionListener {
		void scrollToColor(Integer color);
	}

	private ColorSelectionListener listener = null;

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
		// The list adapter's own filter matches the colour names.
		setAdapter(new ColorListAdapter(getContext(), new ArrayList<>(CrossStitchEditorApplication.getUnusedColors()),
				ColorListAdapter.SelectionMode.SingleSelection));
		setThreshold(1);

		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Integer color = (Integer) parent.getItemAtPosition(position);
				CrossStitchEditorApplication app = (CrossStitchEditorApplication) getContext().getApplicationContext();
				// The box shows the name, not the colour value the completion put there.
				setText(app.getColorName(color), false);
				if (listener != null)
					listener.scrollToColor(color);
			}
		});
	}
}
