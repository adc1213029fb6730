/*
 * Zoom panel: a seek bar over the fixed steps in zoomLevels and a 100% button both zoom the
 * DesignView found in the same window, then update the percent text and bar position. When the
 * panel sits inside a DrawerLayout, opening the drawer re-syncs the controls with DesignView's
 * current scale factor. That drawer listener is removed in onDestroyView.
 */
package com.midania.crossstitcheditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public class ZoomFragment extends Fragment {

    /**
     * The midpoint search in updateZoomUi expects these in ascending order.
     */
    private final float[] zoomLevels = new float[]{
            DesignView.MIN_SCALE,
            0.25F,
            0.5F,
            0.75F,
            DesignView.DEFAULT_SCALE,
            2.0F,
            5.0F,
            10.0F,
            DesignView.MAX_SCALE
    };

    private View rootView;
    private DrawerLayout drawerLayout;

    private void applyZoom(float value) {
        // Searched from the window's root view, so the design view can live outside this
        // fragment's layout; if it is not found nothing happens.
        DesignView designView = rootView.getRootView().findViewById(R.id.design_view_designer);
        if (designView == null) { return; }

        designView.zoomTo(value, null);
        updateZoomUi(value);
    }

    private void updateZoomUi(float scaleFactor) {
        TextView tvPercent = rootView.findViewById(R.id.tvPercent);
        if (tvPercent != null) {
            // Truncates, so a scale of 0.333 shows "33%".
            tvPercent.setText(((int)(scaleFactor * 100.0F)) + "%");
        }

        SeekBar seekBar = rootView.findViewById(R.id.seekZoom);
        if (seekBar != null) {
            // Picks the first step whose midpoint to the next step is at or above the scale: 7.0
            // is above the 2.0/5.0 midpoint 3.5 but below the 5.0/10.0 midpoint 7.5, so the bar
            // shows 5.0. The last step's threshold is Float.MAX_VALUE, so larger scales land
            // there.
            for (int i = 0; i < zoomLevels.length; i++) {
                float threshold = (i != zoomLevels.length - 1)
                        ? (zoomLevels[i] + zoomLevels[i + 1]) * 0.5F
                        : Float.MAX_VALUE;
                if (threshold >= scaleFactor) {
                    seekBar.setProgress(i);
                    break;
                }
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.zoom_options, container, false);

        SeekBar seekBar = rootView.findViewById(R.id.seekZoom);
        // One bar position per zoom level, 0 to 8.
        seekBar.setMax(zoomLevels.length - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user moves zoom; setProgress from updateZoomUi reports fromUser as false,
                // so it does not zoom again.
                if (fromUser && progress >= 0 && progress < zoomLevels.length) {
                    applyZoom(zoomLevels[progress]);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        RadioButton rb100 = rootView.findViewById(R.id.rb100);
        rb100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyZoom(DesignView.DEFAULT_SCALE);
            }
        });

        // Walks up from the container's parent to the first DrawerLayout; a null container means
        // no drawer hook.
        ViewParent node = container == null ? null : container.getParent();
        while (node != null) {
            if (node instanceof DrawerLayout) {
                drawerLayout = (DrawerLayout) node;
                // setDrawerListener keeps a single listener, so this replaces any listener the
                // drawer already had.
                drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        updateZoomUi(DesignView.getScaleFactor());
                    }
                });
                break;
            }
            node = node.getParent();
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (drawerLayout != null) {
            // Removes the listener so the drawer stops calling into a view that is gone.
            drawerLayout.setDrawerListener(null);
        }
        super.onDestroyView();
    }
}
