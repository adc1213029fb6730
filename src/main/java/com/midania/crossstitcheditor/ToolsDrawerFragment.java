/*
 * Drives a drawer panel that holds a set of tool switches and a hint image whose pixels are
 * treated as design squares. Each switch's state is restored from the application's preferences
 * when the view is created and saved back in onPause. Whenever a switch changes, it is reported to
 * the host activity as a Uri. Tapping the hint image scrolls the parent fragment's scroll views
 * and the design view so the tapped square sits near the middle. showToolsHint opens the drawer
 * until the tool_options_learned preference has been saved.
 */
package com.midania.crossstitcheditor;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public class ToolsDrawerFragment extends Fragment {
    private ToolsDrawerCallbacks callbacks;
    private boolean toolOptionsLearned;
    /**
     * switchIds and switchKeys are parallel: the switch at each index is stored under the key at
     * the same index, so the two arrays must change together.
     */
    private final int[] switchIds = new int[] {R.id.gridSwitch, R.id.colorsSwitch, R.id.iconsSwitch, R.id.currentActionSwitch, R.id.recentColorsViewSwitch};
    private final String[] switchKeys = new String[] {"gridSwitch", "colorsSwitch", "iconsSwitch", "currentActionSwitch", "recentColorsViewSwitch"};

    public interface ToolsDrawerCallbacks {
        void onToolChanged(Uri toolTag);
    }

    /**
     * Does nothing if tool_options_learned was true at onCreate. The flag is saved only after
     * openDrawer returns, so if opening throws, the exception is swallowed and the flag stays
     * unsaved.
     */
    public void showToolsHint(DrawerLayout drawerLayout) {
        if (toolOptionsLearned) {
            return;
        }
        try {
            drawerLayout.openDrawer(getView(), true);
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("tool_options_learned", true).apply();
        } catch (Exception e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement ToolsDrawerCallbacks; any other activity fails
        // attachment with a ClassCastException.
        try {
            callbacks = (ToolsDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement ToolsDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolOptionsLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tool_options_learned", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tools_drawer, container, false);
        final ImageView imageView = rootView.findViewById(R.id.hintImage_imageView);
        imageView.setOnTouchListener(
                new View.OnTouchListener() {
                    // Returns {y, x}, not {x, y}: the translation of the drawn image inside the
                    // view, plus the top and left padding and margins when includeMargins is true.
                    // Reading the margins assumes the view's layout params are MarginLayoutParams.
                    private int[] getImageOffset(ImageView anImageView, Boolean includeMargins) {
                        // Get the image's position within the ImageView
                        int offset[] = new int[2];
                        float[] imageMatrixValues = new float[9];

                        anImageView.getImageMatrix().getValues(imageMatrixValues);
                        offset[0] = (int) imageMatrixValues[Matrix.MTRANS_Y];
                        offset[1] = (int) imageMatrixValues[Matrix.MTRANS_X];

                        // Add ImageView's padding and margins, if desired
                        if (includeMargins) {
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) anImageView.getLayoutParams();
                            int topPadding = anImageView.getPaddingTop();
                            int leftPadding = anImageView.getPaddingLeft();
                            offset[0] += topPadding + layoutParams.topMargin;
                            offset[1] += leftPadding + layoutParams.leftMargin;
                        }

                        return offset;
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Only a single-finger touch that ends on the hint image does anything,
                        // yet the final return true consumes every touch.
                        if (event.getPointerCount() == 1) {
                            if (v.getId() == R.id.hintImage_imageView) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    // Calculate the index of the touched square.
                                    final int[] imageOffset = getImageOffset(imageView, true);

                                    float[] matrix = new float[9];
                                    imageView.getImageMatrix().getValues(matrix);
                                    // Converts the touch to image pixels, one pixel per design
                                    // square. With an offset of 10 and a scale of 4, a touch at x
                                    // 50 gives (50 - 10) / 4 = square 10.
                                    int touchSquareX = (int) ((event.getX() - imageOffset[1]) / matrix[Matrix.MSCALE_X]);
                                    int touchSquareY = (int) ((event.getY() - imageOffset[0]) / matrix[Matrix.MSCALE_Y]);
                                    if (touchSquareX < 0) {
                                        touchSquareX = 0;
                                    }
                                    if (touchSquareY < 0) {
                                        touchSquareY = 0;
                                    }

                                    // Scroll the design view to show the square that was touched in the middle of the view.
                                    DesignView designView = getView().getRootView().findViewById(R.id.design_view_designer);
                                    if (designView != null) {
                                        // Determine how many squares will fit within the displayed design view.
                                        Rect rect = new Rect();
                                        designView.getGlobalVisibleRect(rect);
                                        // Integer division drops any partly visible square.
                                        final int horizontalSquares = rect.width() / DesignView.getSquareSize();
                                        final int verticalSquares = rect.height() / DesignView.getSquareSize();

                                        // Place the touched square in the center of the design view.
                                        touchSquareX -= horizontalSquares / 2;
                                        touchSquareY -= verticalSquares / 2;

                                        // Don't scroll past the starting or ending positions.
                                        // The lower clamp runs last, so an image narrower than
                                        // the visible squares scrolls to 0.
                                        if (imageView.getDrawable() != null) {
                                            // Example: a visible rect 400 px wide with 40 px
                                            // squares shows 10 columns, so square 10 becomes 10 -
                                            // 5 = 5. With an image 12 px wide, the largest start
                                            // column is 12 - 10 = 2, so the value is clamped to 2.
                                            if (touchSquareX > imageView.getDrawable().getIntrinsicWidth() - horizontalSquares) {
                                                touchSquareX = imageView.getDrawable().getIntrinsicWidth() - horizontalSquares;
                                            }
                                            if (touchSquareY > imageView.getDrawable().getIntrinsicHeight() - verticalSquares) {
                                                touchSquareY = imageView.getDrawable().getIntrinsicHeight() - verticalSquares;
                                            }
                                        }
                                        if (touchSquareX < 0) {
                                            touchSquareX = 0;
                                        }
                                        if (touchSquareY < 0) {
                                            touchSquareY = 0;
                                        }

                                        // Calculate the new scroll position and apply it.
                                        final int xScrollPosition = touchSquareX * DesignView.getSquareSize() + designView.getPaddingLeft();
                                        final int yScrollPosition = touchSquareY * DesignView.getSquareSize() + designView.getPaddingTop();
                                        final Fragment parentFragment = getParentFragment();
                                        // Scrolling needs the parent fragment's view, which holds
                                        // the two scroll views; without it nothing moves.
                                        if (parentFragment != null && parentFragment.getView() != null) {
                                            // The design's own scroll views each move along their
                                            // axis, and the design view gets both.
                                            parentFragment.getView().findViewById(R.id.horizontalScroll).scrollTo(xScrollPosition, 0);
                                            parentFragment.getView().findViewById(R.id.verticalScroll).scrollTo(0, yScrollPosition);
                                            designView.setScrollPosition(Pair.create(xScrollPosition, yScrollPosition));
                                        }
                                    }
                                }
                            }
                        }

                        return true;
                    }
                });

        final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The Uri text is the switch's resource id number, a colon, and true or false, so
                // the receiver must identify the switch by its id.
                final Uri uri = Uri.parse(buttonView.getId() + ":" + isChecked);
                if (callbacks != null) {
                    callbacks.onToolChanged(uri);
                }
            }
        };

        ((CompoundButton) rootView.findViewById(R.id.currentActionSwitch)).setOnCheckedChangeListener(listener);

        final SharedPreferences prefs = ((CrossStitchEditorApplication) getActivity().getApplicationContext()).getPreferences();
        for (int index = 0; index < switchIds.length; ++index) {
            final CompoundButton switchView = rootView.findViewById(switchIds[index]);
            // The listener is set before setChecked, so restoring a saved state that differs from
            // the layout's initial state reports that switch to the host immediately. Every switch
            // defaults to on except iconsSwitch.
            switchView.setOnCheckedChangeListener(listener);
            final boolean defaultValue = (switchIds[index] != R.id.iconsSwitch);
            switchView.setChecked(prefs.getBoolean(switchKeys[index], defaultValue));
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the switch listener stops calling a detached activity; the listener checks
        // for null before each call.
        callbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        final SharedPreferences prefs = ((CrossStitchEditorApplication) getActivity().getApplicationContext()).getPreferences();
        for (int index = 0; index < switchIds.length; ++index) {
            final CompoundButton switchView = getView().findViewById(switchIds[index]);
            // Each switch is saved with its own synchronous commit under its parallel key, which
            // is the value onCreateView reads back.
            prefs.edit().putBoolean(switchKeys[index], switchView.isChecked()).commit();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only logs when the fragment becomes visible; the super call keeps the standard
        // behaviour.
        if (isVisibleToUser) {
            Log.i("fragment", "visible");
        }
    }
}
