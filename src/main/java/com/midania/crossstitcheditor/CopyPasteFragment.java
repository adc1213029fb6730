/*
 * Popup fragment whose three radio buttons choose between copy, cut and paste. The chosen mode
 * lives in a static field, so it outlasts the fragment and can be read anywhere through getMode.
 * Each button click stores its mode and calls updateLabel, which shows the matching string and
 * reports the mode to the host activity through CopyPasteCallback. onCreateView also calls
 * updateLabel once, so the label and the host start in step with the current mode.
 */
package com.midania.crossstitcheditor;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class CopyPasteFragment extends Fragment {
    public interface CopyPasteCallback {
        void onModeChanged(ClipMode mode);
    }

    private View rootView;
    private CopyPasteCallback callback;

    public enum ClipMode {
        COPY,
        CUT,
        PASTE
    }

    /**
     * Static, so all instances share one mode; it starts as COPY.
     */
    private static ClipMode mode = ClipMode.COPY;

    public static ClipMode getMode() {
        return mode;
    }

    /**
     * Does nothing before onCreateView has run. After that it calls callback without a check, so
     * the host must have attached as an Activity implementing CopyPasteCallback.
     */
    private void updateLabel() {
        if (rootView == null) {
            return;
        }

        TextView labelView = rootView.findViewById(R.id.copyPasteLabel);

        switch (mode) {
            case COPY:
                labelView.setText(getContext().getResources().getString(R.string.clipboard_copy));
                break;
            case PASTE:
                labelView.setText(getContext().getResources().getString(R.string.clipboard_paste));
                break;
            case CUT:
                labelView.setText(getContext().getResources().getString(R.string.clipboard_cut));
                break;
        }

        callback.onModeChanged(mode);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Contexts that are not an Activity are skipped, which leaves callback null.
        if (!(context instanceof Activity)) {
            return;
        }

        Activity activity = (Activity)context;

        try {
            // A failed cast is rethrown with a message that names the required interface.
            callback = (CopyPasteCallback)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement CopyPasteChangedCallback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.copypaste_popup, container, false);

        RadioButton copyModeButton = rootView.findViewById(R.id.copyPasteCopy);
        // The initial checked state mirrors the static mode, so a reopened popup shows the last
        // choice.
        copyModeButton.setChecked(mode == ClipMode.COPY);
        copyModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton button = (RadioButton)view;
                // The mode changes only when the clicked button ends up checked.
                if (button.isChecked()) {
                    mode = ClipMode.COPY;
                    updateLabel();
                }
            }
        });

        RadioButton cutModeButton = rootView.findViewById(R.id.copyPasteCut);
        cutModeButton.setChecked(mode == ClipMode.CUT);
        cutModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton button = (RadioButton)view;
                if (button.isChecked()) {
                    mode = ClipMode.CUT;
                    updateLabel();
                }
            }
        });

        RadioButton pasteModeButton = rootView.findViewById(R.id.copyPastePaste);
        pasteModeButton.setChecked(mode == ClipMode.PASTE);
        pasteModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioButton button = (RadioButton)view;
                if (button.isChecked()) {
                    mode = ClipMode.PASTE;
                    updateLabel();
                }
            }
        });

        // Syncs the label and notifies the host as soon as the view exists.
        updateLabel();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment keeps no reference to the activity after it detaches.
        callback = null;
    }
}
