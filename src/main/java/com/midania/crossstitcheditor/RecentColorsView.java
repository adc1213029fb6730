/*
 * Draws a vertical strip of ten rounded cells: an add icon, a picker icon and up to eight colors,
 * all kept in a static array shared by every instance. updateRecentColors refills the colors from
 * a palette by usage, addColor moves a color to the front, and removeColor closes the gap it
 * leaves. A tap that starts and ends on the same cell whose value is not the empty marker passes
 * that value to the DesignView found in the root view.
 */
package com.midania.crossstitcheditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentColorsView extends View {

    // Marks an empty slot; also returned as the "not found" index.
    private static final int TRANSPARENT_COLOR = Color.argb(0, 255, 255, 255);
    /**
     * Half-transparent light gray used for the strip's rounded background.
     */
    private static final int BORDER_COLOR = Color.argb(128, 242, 242, 242);

    private int cellSize;
    private int cellMargin;
    /**
     * Slot under the touch or holding the selected color; TRANSPARENT_COLOR when there is none.
     */
    private int selectedIndex;
    private int cellBackgroundColor;

    // Slots 0 and 1 are fixed entries; recent colors start at slot 2.
    private static int[] recentColors = new int[10];

    private Bitmap pickerIcon;
    private Bitmap addIcon;

    /**
     * Sorts by usage count, highest first, by comparing the second argument with the first.
     */
    private static Comparator<PaletteColor> usageComparator = (
        (sc1, sc2) -> Integer.compare(sc2.getUsageCount(), sc1.getUsageCount())
    );

    public RecentColorsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the static array, so the highlight reflects whatever colors were last stored
        // there.
        this.selectedIndex = indexOfColor(CrossStitchEditorApplication.getSelectedColor());
        this.cellSize = (int) getResources().getDimension(R.dimen.recent_color_dimension);
        this.cellMargin = (int) getResources().getDimension(R.dimen.recent_color_margin);

        this.pickerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_colorize_white_24dp);
        this.addIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_add_white_24dp);
        this.cellBackgroundColor = getResources().getColor(R.color.color_picker_cell_background);
    }

    /**
     * Scans all ten slots, including the two fixed ones.
     */
    private static boolean containsColor(int color) {
        int len = recentColors.length;

        for (int i = 0; i < len; ++i) {
            if (recentColors[i] == color) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the array: fixed slots, then empty markers, then the most used palette colors. With
     * twelve palette colors only the eight most used land in slots 2 to 9; with three, slots 5 to
     * 9 stay empty. Sorting works on a copy and is stable, so the given list keeps its order and
     * equal counts keep palette order.
     */
    public static void updateRecentColors(List<PaletteColor> palette) {

        recentColors[0] = Color.TRANSPARENT;
        recentColors[1] = CrossStitchEditorApplication.ERASER;

        for (int i = 2; i < 10; ++i) {
            recentColors[i] = TRANSPARENT_COLOR;
        }

        List<PaletteColor> sorted = new ArrayList(palette);
        Collections.sort(sorted, usageComparator);

        int index = 2;
        for (PaletteColor paletteColor: sorted) {
            recentColors[index++] = paletteColor.getColor();
            // Stops once slot 9 is filled, so a longer palette never runs past the array.
            if (index == recentColors.length) {
                break;
            }
        }
    }

    private static int indexOfColor(int color) {
        for (int i = 0; i < 10; ++i) {
            if (recentColors[i] == color) {
                return i;
            }
        }

        return TRANSPARENT_COLOR;
    }

    /**
     * The first cell sits cellMargin in from the top-left and each next one cellSize + cellMargin
     * lower; points in margins or past slot 9 give TRANSPARENT_COLOR.
     */
    private int slotAt(float x, float y) {
        RectF cellRect = new RectF(
            this.cellMargin,
            this.cellMargin,
            this.cellMargin + this.cellSize,
            this.cellMargin + this.cellSize
        );

        for (int i = 0; i < 10; ++i) {
            if (cellRect.contains(x, y)) {
                return i;
            }
            cellRect.offset(0, this.cellSize + this.cellMargin);
        }

        return TRANSPARENT_COLOR;
    }

    public static void removeColor(int color) {
        int colorIndex = indexOfColor(color);

        // Fixed slots 0 and 1 and absent colors are left alone; otherwise later slots shift up,
        // e.g. removing slot 4 moves slots 5 to 9 into 4 to 8 and empties 9.
        if (color == Color.TRANSPARENT || colorIndex == TRANSPARENT_COLOR || colorIndex < 2) {
            return;
        }

        for (int i = colorIndex; i < 9; ++i) {
            recentColors[i] = recentColors[i + 1];
        }
        recentColors[9] = TRANSPARENT_COLOR;
    }

    public void addColor(int color) {
        // Skipped for transparent, the eraser, and a color already in the selected slot.
        if (color != Color.TRANSPARENT && color != CrossStitchEditorApplication.ERASER && (this.selectedIndex == TRANSPARENT_COLOR || indexOfColor(color) != this.selectedIndex)) {
            // A new color starts the shift at slot 9, dropping that slot's color; an existing one
            // starts at its own slot, so only the colors ahead of it move. A color at slot 5 moves
            // slots 2 to 4 into 3 to 5 and lands in 2.
            int start = 9;
            if (containsColor(color)) {
                start = indexOfColor(color);
            }

            for (int i = start - 1; i >= 2; i--) {
                recentColors[i + 1] = recentColors[i];
            }
            recentColors[2] = color;
        }

        // Runs even when nothing was added, so the highlight always follows the application's
        // selected color.
        this.selectedIndex = indexOfColor(CrossStitchEditorApplication.getSelectedColor());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStrokeWidth(2);
        paint.setColor(BORDER_COLOR);

        // Background of the whole view with 20-pixel corners.
        RectF outerRect = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(outerRect, 20, 20, paint);

        paint.setColor(this.cellBackgroundColor);

        RectF cellRect = new RectF(
            this.cellMargin,
            this.cellMargin,
            this.cellMargin + this.cellSize,
            this.cellMargin + this.cellSize
        );

        // Slots 0 and 1 show icons over the cell background instead of their stored values.
        canvas.drawRoundRect(cellRect, 6, 6, paint);
        canvas.drawBitmap(this.addIcon, null, cellRect, null);

        cellRect.offset(0, this.cellSize + this.cellMargin);

        canvas.drawRoundRect(cellRect, 6, 6, paint);
        canvas.drawBitmap(pickerIcon, null, cellRect, null);

        cellRect.offset(0, this.cellSize + this.cellMargin);

        for (int i = 2; i < 10; ++i) {
            // Empty slots are outlined in dark gray; filled ones are painted solid with their
            // color.
            if (recentColors[i] == TRANSPARENT_COLOR) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.DKGRAY);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(recentColors[i]);
            }

            canvas.drawRoundRect(cellRect, 6, 6, paint);
            cellRect.offset(0, this.cellSize + this.cellMargin);
        }

        if (this.selectedIndex != TRANSPARENT_COLOR) {
            RectF selectionRect = new RectF(this.cellMargin, this.cellMargin, this.cellMargin + this.cellSize, this.cellMargin + this.cellSize);

            selectionRect.offset(0, this.selectedIndex * (this.cellSize + this.cellMargin));

            paint.setStyle(Paint.Style.STROKE);
            // The ring uses a color contrasting with the selected cell's value, so it stays
            // visible on that fill.
            paint.setColor(DesignView.getContrastingColor(recentColors[this.selectedIndex]));
            paint.setStrokeWidth(4);
            canvas.drawRoundRect(selectionRect, 6, 6, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point screen = CrossStitchEditorApplication.getScreenSize();
        // If ten cells would take more than 70% of the screen height, only five are sized for:
        // with cellSize 40 and margin 8, ten cells need 480, which exceeds 420 on a 600-high
        // screen, so 5 × 48 = 240 is requested.
        float scale = (10) * (this.cellSize + this.cellMargin) > screen.y * 0.7 ? 0.5f : 1;

        // One cell wide, with a margin on each side plus padding.
        int desiredWidth = this.cellSize + this.cellMargin * 2 + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) (10 * scale) * (this.cellSize + this.cellMargin) + getPaddingTop() + getPaddingBottom() + this.cellMargin - 1;

        int width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 1);
        int height = resolveSizeAndState(desiredHeight, heightMeasureSpec, 1);

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Multi-touch is consumed but ignored.
        if (event.getPointerCount() != 1) {
            return true;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Remembers the slot where the press started; the release must land on the same
                // slot.
                this.selectedIndex = slotAt(x, y);
                break;
            case MotionEvent.ACTION_UP:
                int slot = slotAt(x, y);
                if (this.selectedIndex == slot && this.selectedIndex != TRANSPARENT_COLOR) {
                    // Slot 0 holds Color.TRANSPARENT, which differs from the empty marker, so a
                    // tap on that icon cell also reaches pickColor.
                    if (recentColors[this.selectedIndex] != TRANSPARENT_COLOR) {
                        DesignView dv = getRootView().findViewById(R.id.design_view_designer);

                        if (dv != null) {
                            dv.pickColor(recentColors[this.selectedIndex]);
                        }

                        invalidate();
                    }
                }
                break;
        }
        return true;
    }
}
