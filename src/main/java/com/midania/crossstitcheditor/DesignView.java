package com.midania.crossstitcheditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 *	Custom view for showing and editing current design.
 *	Supports zoom, scroll and palette editing actions.
 */
public class DesignView extends View
{
	/**
	 * Bounds applied by the pinch gesture. At 0.125 a cell is (int)(32*0.125) = 4 px; at 20 it is
	 * 640 px.
	 */
	public static float MIN_SCALE = 0.125f;
	public static float MAX_SCALE = 20.0f;
	public static float DEFAULT_SCALE = 1.0f;
	/**
	 * Zoom, cell size, clipboard selection and scroll position are static, so they outlive a
	 * recreated view and are shared by all instances.
	 */
	private static float scaleFactor = 1.0f;
	private static Selection selection = new Selection();
	/**
	 * After setScaleFactor this is always (int)(32*scaleFactor). Many coordinate conversions
	 * divide by it, so it must stay above zero.
	 */
	private static int squareSize = 32;
	public final static Pair<Integer, Integer> ZERO_POSITION = Pair.create(0, 0);
	public static Pair<Integer, Integer> scrollPosition = ZERO_POSITION;
	private static List<Paint> colorPaints = new ArrayList<>();
	private static Paint gridPaint = new Paint();
	private static Paint backgroundPaint = new Paint(0);
	private static Paint viewportPaint = new Paint(0);
	private static Paint bitmapPaint = new Paint();
	private static Paint linePaint = new Paint(0);
	private static Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static Paint labelTextPaint = new Paint();
	private static Paint labelFillPaint = new Paint();
	private static Paint labelBorderPaint = new Paint();
	private static RectF labelBounds = new RectF();
	
	// edit tools, in the order of their ids
	public enum EditTool
	{
		/**
		 * setTool maps an id to values()[id], so reordering these changes which tool an id
		 * selects.
		 */
		MOVE,
		PICK_COLOR,
		FILL_CELL,
		DRAW_LINE,
		FILL_AREA,
		DRAW_SHAPE,
		EDIT_TYPE,
		EDIT_COMPLETENESS,
		COPY_PASTE,
		DRAW_TEXT,
	};
	
	// most recent value of selected edit tool
	private EditTool tool = EditTool.MOVE;
	// parameters for line and shape drawing mode
	private ShapeTool drawState = new ShapeTool();
	// parameters for selection mode (also it's used to paste selection)
	private ShapeTool selectState = new ShapeTool();
	// parameters for rendered text mode
	private Selection textSelection = new Selection();
	
	/**
	 *	Color group for multicolor rendering operations
	 */
	public final class ColorGroup
	{
		public Integer color = 0;
		public Paint paint = backgroundPaint;
		public ArrayList<GridPoint> cells = new ArrayList<>();

		/**
		 * index must be the color's position in getColorIds(), the order rebuildColorPaints uses
		 * for colorPaints. The white background paint stays in use when colors are switched off,
		 * the color is hidden, or the color is 0.
		 */
		public ColorGroup(Integer color, int index)
		{
			this.color = color;
			boolean visible = app.isColorVisible(color);
			boolean custom_color = (color != 0);
			if ((colorsVisible)&&(visible)&&(custom_color))
			{
				try
				{
					paint = colorPaints.get(index);
				}
				catch (IndexOutOfBoundsException e)
				{
					// color paints not rebuilt yet, keep the default paint
				}
			}
		}
	}
	
	private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		/**
		 * Captured once per gesture in onScaleBegin, so every onScale step keeps the same cell
		 * under the fingers.
		 */
		private Point lastFocusCell = null;
		
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// Scale factors multiply, e.g. 2.0 * 1.1 = 2.2, then the result is clamped to [0.125,
			// 20].
			float newScale = scaleFactor*detector.getScaleFactor();
			newScale = Math.min(Math.max(MIN_SCALE, newScale), MAX_SCALE);
			zoomTo(newScale, lastFocusCell);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			lastFocusCell = screenToCell(detector.getFocusX(), detector.getFocusY());
			return true;
		}
	}

	// holds the stitch type chosen for EDIT_TYPE tool
	private GridPoint chosenStitch = new GridPoint(0, 0);
	
	private PatternPages fillChanges = new PatternPages();

	private StitchPlan typeChanges = new StitchPlan();

	private StitchPlan completenessChanges = new StitchPlan();

	/**
	 * Type of label drawn in top-right, top-left or bottom-left of view
	 */
	private enum LabelCorner
	{
		TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT
	}

	private Boolean gridVisible = true;
	private Boolean colorsVisible = true;
	private Boolean iconsVisible = false;
	
	private boolean miniMapOutdated = true;
	private int canvasColor = Color.WHITE;
	private int rulerTextColor = Color.BLACK;
	private CrossStitchEditorApplication app = null;
	private ScaleGestureDetector scaleDetector = null;
	// stores top-left corner of current viewport area, in grid cells
	private Pair<Integer, Integer> viewportCell = ZERO_POSITION;
	// task of generating minimap bitmap
	private MiniMapTask miniMapTask = new MiniMapTask();

	public DesignView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        app = (CrossStitchEditorApplication)getContext().getApplicationContext();
        scaleDetector = new ScaleGestureDetector(getContext(), new ZoomListener());
    }
	
	/**
	 * Cell side length in pixels at scale 1
	 */
	public static int getSquareSizeBase()
	{
		return 32;
	}
	
	/**
	 * Chooses max or min value if x is out of [min, max] rect
	 * @param x - int or real value
	 * @param min - min possible value
	 * @param max - max possible value
	 * @return closest value from [min, max] diapasone
	 */
	static int clampInt(int x, int min, int max)
	{
		return Math.min(Math.max(x, min), max);
	}
	
	static float clampFloat(float x, float min, float max)
	{
		return Math.min(Math.max(x, min), max);
	}
	
	/**
	 *	Compute color with high contrast to given one
	 *	returns white for DARK colors, black for light 
	 */
	public static int getContrastingColor(int bgColor) 
	{
	    // Perceived-brightness weights on 0–255 channels, with alpha ignored. Example: pure red
	    // gives 255*299/1000 = 76.2, below 128, so white; gray 128 gives exactly 128, so black.
	    int red = (bgColor >> 16) & 0xFF;
	    int green = (bgColor >> 8) & 0xFF;
	    int blue = bgColor & 0xFF;
	    float value = (red * 299.0f + green * 587.0f + blue * 114.0f) / 1000.0f ;
	    return (value >= 128.0) ? Color.BLACK : Color.WHITE;
	}
	
	/**
	 * Returns current cell side length in pixels
	 */
	public static int getSquareSize()
	{
		return squareSize;
	}

	/**
	 * Draws label with given text in given corner of viewport
	 * @param canvas
	 * @param text
	 * @param viewportRect
	 * @param corner
	 */
	private static void drawLabel(Canvas canvas, String text, Rect viewportRect, LabelCorner corner)
	{
		// Labels use labelBounds measured in initPaints, so initPaints must run before the first
		// draw.
		RectF labelRect = getLabelRect(viewportRect, corner);
		canvas.drawRoundRect(labelRect, 6, 6, labelFillPaint);
		canvas.drawRoundRect(labelRect, 6, 6, labelBorderPaint);
		Rect bounds = new Rect();
		labelTextPaint.getTextBounds(text, 0, text.length(), bounds);
		// drawText takes the baseline, so subtracting the text bounds' center centers the glyphs
		// both ways.
		canvas.drawText(text, (int)labelRect.centerX()-bounds.centerX(), (int)labelRect.centerY()-bounds.centerY(), labelTextPaint);
	}
	
	/**
	 * Returns valid rect of label placed in given view corner
	 * @param viewportRect
	 * @param corner
	 * @return
	 */
	private static RectF getLabelRect(Rect viewportRect, LabelCorner corner)
	{
		RectF labelRect = new RectF(labelBounds);
		// A negative inset grows the rect; with the 2 px border stroke that is 6 px on each side.
		labelRect.inset(-2*labelBorderPaint.getStrokeWidth() - 2.0f, -2 * labelBorderPaint.getStrokeWidth() - 2.0f);
		switch (corner)
		{
		case TOP_LEFT:
			labelRect.offsetTo(viewportRect.left+2, viewportRect.top+2);
			break;
		case TOP_RIGHT:
			// Right and bottom labels show one value, so they are half the width of the two-value
			// sample.
			labelRect.set(0, 0, labelBounds.width()/2, labelRect.height());
			labelRect.offsetTo(viewportRect.right - labelRect.width()-2, viewportRect.top + 2);
			break;
		case BOTTOM_LEFT:
			labelRect.set(0, 0, labelBounds.width()/2, labelRect.height());
			labelRect.offsetTo(viewportRect.left + 2, viewportRect.bottom - labelRect.height()-2);
			break;
		}
		return labelRect;
	}

	/**
	 * Sets up shared paints; context is needed for display metrics.
	 */
	public static void initPaints(Context context)
	{
		crossPaint.setAntiAlias(true);
		crossPaint.setStyle(Paint.Style.STROKE);
		crossPaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		// yellow frame of viewport
		viewportPaint.setColor(Color.YELLOW);
		viewportPaint.setStyle(Paint.Style.STROKE);
		viewportPaint.setStrokeWidth(2.0f);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setColor(Color.WHITE);
		// 12 dp in pixels for the current density.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
		labelTextPaint.setColor(Color.RED);
		labelTextPaint.setTextSize(textSize);
		labelTextPaint.setAntiAlias(true);
		Rect labelRect = new Rect();
		// The sample text sizes every label; 11 is its length.
		labelTextPaint.getTextBounds("x:500 y:500", 0, 11, labelRect);
		labelBounds.set(labelRect);
		
		labelFillPaint.setStyle(Paint.Style.FILL);
		labelFillPaint.setColor(Color.WHITE);
		labelBorderPaint.setStyle(Paint.Style.STROKE);
		labelBorderPaint.setStrokeWidth(2.0f);
		labelBorderPaint.setColor(Color.RED);
		labelBorderPaint.setAntiAlias(true);
		// Paints must be rebuilt after the palette changes, so ColorGroup indexes line up.
		rebuildColorPaints();
	}
	
	public static Paint getLinePaint()
	{
		return linePaint;
	}
	
	/**
	 * Initialize color palette
	 * called after color table modification
	 */
	private static void rebuildColorPaints()
	{
		colorPaints.clear();
		// One paint per color id, in getColorIds() order; that position is the index used by
		// ColorGroup and the minimap.
		for (Integer color : ((CrossStitchEditorApplication)CrossStitchEditorApplication.getAppContext()).getColorIds())
		{
			Paint paint = new Paint(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			colorPaints.add(paint);
		}
	}
	
	public static List<Paint> getPaintList()
	{
		return colorPaints;
	}
	
	/**
	 * Current zoom factor.
	 */
	public static float getScaleFactor()
	{
		return scaleFactor;
	}
	
	/**
	 * Marks the clipboard selection as having no paste position, keeping its size and fabric.
	 */
	public static void resetSelectionPosition()
	{
		// Start (-1, -1) is what pasteSelection treats as an empty clipboard.
		selection.setRegion(-1, -1, selection.getWidth(), selection.getHeight(), selection.getFabricName());
	}
	
	/**
	 * Empties the clipboard for a new design: a paste then reports that nothing has been copied.
	 */
	public static void clearSelection()
	{
		resetSelectionPosition();
	}

	/**
	 * Draw grid lines with rulers
	 * @param canvas
	 * @param rulerTextColor - target color for ruler text
	 * @param columnCount [in] - width of pattern
	 * @param rowCount [in] - height of pattern
	 * @param rulerOffset [in] - cell offsets added to ruler numbers
	 * @param squareSize [in] - length of grid cell side in pixels
	 * @param gridTop [in] - top pixel coordinate of grid in viewport
	 * @param gridBottom [in] - bottom padding of grid
	 * @param gridLeft [in] - left pixel coordinate of grid in viewport 
	 * @param gridRight [in] - right padding of grid
	 */
	public static void drawGridLines(Canvas canvas, int rulerTextColor, int columnCount, int rowCount, Pair<Integer, Integer> rulerOffset, int squareSize, int gridTop, int gridBottom, int gridLeft, int gridRight)
	{
		Paint textPaint = new Paint();
		textPaint.setColor(rulerTextColor);
		// Ruler text fills the top padding less 3 px, so gridTop must exceed 3 for a usable size.
		float textSize = gridTop-3;
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		for (int i=0; i<columnCount+1; i++)
		{
			// Every tenth line is 3 px wide and numbered, except the first and last. Example:
			// column 20 with rulerOffset.first 0 is labeled 20 at x = 20*squareSize + gridLeft + 3.
			if (i%10 == 0)
			{
				gridPaint.setStrokeWidth(3);
				if ((i!=0)&&(i!=columnCount))
					canvas.drawText(Integer.toString(i+(int)rulerOffset.first), i*squareSize+gridLeft+3, textSize, textPaint);
			}
			else
				gridPaint.setStrokeWidth(1);
			// every tenth line runs through the padding to form the ruler
			int lineTop = (i%10==0)?0:gridTop;
			int lineBottom = gridTop+rowCount*squareSize+((i%10==0)?gridBottom:0);
			canvas.drawLine(i*squareSize+gridLeft, lineTop, i*squareSize+gridLeft, lineBottom, gridPaint);
		}
		for (int i=0; i<rowCount+1; i++)
		{
			if (i%10 == 0)
			{
				gridPaint.setStrokeWidth(3);
				if ((i!=0)&&(i!=rowCount))
					canvas.drawText(Integer.toString(i+(int)rulerOffset.second), 3, i*squareSize+gridTop+textPaint.getTextSize(), textPaint);
			}
			else
				gridPaint.setStrokeWidth(1);
			// every tenth line runs through the padding to form the ruler
			int lineLeft = (i%10==0)?0:gridLeft;
			int lineRight = gridLeft+columnCount*squareSize+((i%10==0)?gridRight:0);
			canvas.drawLine(lineLeft, i*squareSize+gridTop, lineRight, i*squareSize+gridTop, gridPaint);
		}
	}

	/**
	 *	Render custom grid 
	 * @param canvas
	 */
	private void drawGrid(Canvas canvas)
	{
		drawGridLines(canvas, rulerTextColor, CrossStitchEditorApplication.getWidth(), CrossStitchEditorApplication.getHeight(), Pair.create(0, 0), squareSize,
				getPaddingTop(), getPaddingBottom(), getPaddingLeft(), getPaddingRight());
	}
	
	/**
	 * Draw cell squares and also markers for each color group
	 * @param canvas [in] - cells will be drawn here
	 */
	private void drawCells(Canvas canvas)
	{
		if (!CrossStitchEditorApplication.isReady())
			return;
		// Completed stitches are crosses inset by a sixth of the cell, e.g. at 32 px the inset is
		// 5 px and the stroke 10 px.
		int crossSize = squareSize/6;
		crossPaint.setStrokeWidth(crossSize*2);
		Bitmap colorIcon = null;
		for (ColorGroup group : groupVisibleCells(app.getColorIds()))
		{
			// Color icons are drawn only from half zoom up, where cells are at least 16 px.
			if (iconsVisible && scaleFactor >= 0.5)
				colorIcon = app.getColorBitmap(group.color, colorsVisible);
			else
				colorIcon = null;
			synchronized(app.getDesign())
			{
				Iterator<GridPoint> cells = group.cells.iterator();
				crossPaint.setColor(group.paint.getColor());
				while (cells.hasNext())
				{
					try
					{
						GridPoint cell = cells.next();
						int left = cell.first*squareSize + getPaddingLeft();
						int top = cell.second*squareSize + getPaddingTop();
						Rect rect = new Rect(left, top, left+squareSize, top+squareSize);
						if (cell.highlighted)
						{
							// completed stitches are drawn as crosses
							rect = new Rect(rect.left+crossSize, rect.top+crossSize, rect.right-crossSize, rect.bottom-crossSize);
							switch (cell.type)
							{
							case HalfLeft:
								canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, crossPaint);
								break;
							case HalfRight:
								canvas.drawLine(rect.left, rect.bottom, rect.right, rect.top, crossPaint);
								break;
							case Cross:
								canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, crossPaint);
								canvas.drawLine(rect.left, rect.bottom, rect.right, rect.top, crossPaint);
								break;
							default:
								break;
							}
						}
						else
						{
							canvas.drawRect(rect, group.paint);
							GridPoint.StitchType stitch = cell.type;
							if (stitch != GridPoint.StitchType.Cross)
							{
								Bitmap stitchIcon = app.getHalfIcon(stitch);
								if (stitchIcon != null)
									canvas.drawBitmap(stitchIcon, null, rect, null);
							}
							if (colorIcon != null)
							{
								canvas.drawBitmap(colorIcon, null, rect, bitmapPaint);
							}
						}
					}
					catch (ConcurrentModificationException e)
					{
					}
				}
			}
		}
	}

	/**
	 *	Draws back stitch lines over cells
	 */
	private void drawLines(Canvas canvas)
	{
		if (!CrossStitchEditorApplication.isReady())
			return;
		List<Integer> ids = Collections.unmodifiableList(app.getColorIds());
		Iterator<Integer> colorIds = ids.iterator();
		while (colorIds.hasNext())
		{
			Integer color = colorIds.next();
			try
			{
				List<LineSegment> lines = Collections.unmodifiableList(app.getDesign().backStitches.get(color));
				linePaint.setColor(color);
				Iterator<LineSegment> segments = lines.iterator();
				while (segments.hasNext())
				{
					LineSegment line = segments.next();
					// Stroke width is stored relative to a cell and scaled to the current cell
					// size.
					linePaint.setStrokeWidth(line.getStrokeWidth()*squareSize);
					Point first = LineSegment.scalePoint(line.getStart(), squareSize, getPaddingLeft(), getPaddingTop(), 0, 0);
					Point last = LineSegment.scalePoint(line.getEnd(), squareSize, getPaddingLeft(), getPaddingTop(), 0, 0);
					canvas.drawLine(first.x, first.y, last.x, last.y, linePaint);
				}
			}
			catch (Exception e)
			{
				// have no lines for given color
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called when horizontal or vertical scroller scrolled to new position
	 * @param value scroll offset in pixels
	 */
	public void setScrollPosition(Pair<Integer, Integer> value)
	{
		scrollPosition = value;
		// Converts the pixel scroll offset to the top-left visible cell, e.g. offset 100 with
		// padding 36 at 32 px gives cell 2. Offsets inside the padding clamp to 0.
		int cellX = (value.first - getPaddingLeft()) / squareSize;
		int cellY = (value.second - getPaddingTop()) / squareSize;
		Pair<Integer, Integer> cell = Pair.create((cellX < 0) ? 0 : cellX, (cellY < 0) ? 0 : cellY);
		if (viewportCell != cell)
		{
			viewportCell = cell;
			// Only the newest minimap task should post its bitmap, so the previous one is
			// cancelled first.
			miniMapTask.cancel(true);
			miniMapTask = new MiniMapTask();
			miniMapTask.execute();
			Rect rect = new Rect();
			getLocalVisibleRect(rect);
			invalidate(rect);
		}
	}
	
	/**
	 * Change current size of drawn cell, recompute all dimensions.
	 * @param scaleFactor
	 */
	public static void setScaleFactor(float scaleFactor)
	{
		DesignView.scaleFactor = scaleFactor;
		// No clamping here, so callers keep scaleFactor within [MIN_SCALE, MAX_SCALE]; a value
		// below 1/32 gives squareSize 0. Example: 0.3 gives (int)9.6 = 9 px.
		DesignView.squareSize = (int)(getSquareSizeBase()*DesignView.scaleFactor);
	}
	
	public void pickColor(Integer color)
	{
		CrossStitchEditorApplication.setSelectedColor(color);
		FragmentManager fm = ((FragmentActivity)getContext()).getSupportFragmentManager();
		try
		{
			Fragment fn = fm.findFragmentById(R.id.container);
			if (fn instanceof EditorFragment)
				((EditorFragment)fn).onColorChanged(CrossStitchEditorApplication.getSelectedColor());
		}
		catch (NullPointerException e)
		{
		}
	}
	
	/*
	 * Renders the chosen text into textSelection as stitches of selected color
	 */
	public void rasterizeText()
	{
		// Cleared first, so an empty text or no selected color (0) leaves an empty selection.
		textSelection.clear();
		String text = FontSettingsFragment.getText();
		Integer color = CrossStitchEditorApplication.getSelectedColor();
		if (text.isEmpty()||(color == 0))
		{
			return;
		}
		// get settings user selected
		FontRegistry.FontOption font = FontSettingsFragment.getFontSettings();
		Typeface tf = Typeface.create(font.createTypeface(), font.style);
		// prepare to draw text to bitmap
		Paint textPaint = new Paint();
		textPaint.setTypeface(tf);
		textPaint.setTextSize(font.size);
		textPaint.setStrikeThruText(font.selected);
		textPaint.setUnderlineText(font.fallbackUsed);
		textPaint.setColor(color);
		// With anti-aliasing off, glyph edges produce no faint partial pixels, each of which would
		// otherwise become a stitch.
		textPaint.setAntiAlias(false);
		textPaint.setSubpixelText(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setStyle(Paint.Style.FILL);
		Rect dim = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), dim);
		// the underline lies below the glyph bounds, within the descent
		if (font.fallbackUsed)
			dim.bottom = Math.max(dim.bottom, (int)Math.ceil(textPaint.descent()));
		// 1 pixel margin around the text
		Bitmap textBitmap = Bitmap.createBitmap(dim.width() + 2, dim.height() + 2, Bitmap.Config.ARGB_8888);
		Canvas textCanvas = new Canvas(textBitmap);
		// Offsetting by the bounds' negative left and top moves the glyphs' top-left to (1, 1).
		textCanvas.drawText(text, -dim.left + 1, -dim.top + 1, textPaint);
		// every non-transparent pixel becomes a stitch
		textSelection.setRegion(0, 0, textBitmap.getWidth(), textBitmap.getHeight(), app.getFabricName());
		// One bitmap pixel is one cell, e.g. text bounds of 20x9 px give a 22x11 region.
		for (int x = 0; x < textBitmap.getWidth(); x++)
		{
			for (int y = 0; y < textBitmap.getHeight(); y++)
			{
				if (textBitmap.getPixel(x, y) != Color.TRANSPARENT)
					textSelection.addStitch(color, new GridPoint(x, y));
			}
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		SharedPreferences sp = ((CrossStitchEditorApplication)getContext().getApplicationContext()).getPreferences();
		gridVisible = sp.getBoolean("gridSwitch", true);
		colorsVisible = sp.getBoolean("colorsSwitch", true);
		iconsVisible = sp.getBoolean("iconsSwitch", false);
		// The tool is reset to MOVE on every attach. The static scroll position is reapplied so
		// the viewport cell and minimap match the restored scroll.
		chosenStitch.type = StitchTypeFragment.getStitchType();
		// reset potential DRAW_LINE dimensions and other parameters
		drawState = new ShapeTool();
		setTool(EditTool.MOVE.ordinal());
		setScrollPosition(scrollPosition);
		// launch AD loader in background
		new AdLoadTask().execute();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		new AdLoadTask().execute();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// miniMapOutdated stays set until a minimap task posts a bitmap, so each draw restarts the
		// task until one finishes.
		if (miniMapOutdated)
		{
			miniMapTask.cancel(true);
			miniMapTask = new MiniMapTask();
			miniMapTask.execute();
		}

		// step 1: draw colored cells
		drawCells(canvas);
		// step 2: draw colored lines over cells
		drawLines(canvas);
		// step 3: draw mouse-drawn shape draft over cells & lines; eraser uses canvas color
		Integer color = CrossStitchEditorApplication.getSelectedColor().equals(CrossStitchEditorApplication.ERASER) ? canvasColor : CrossStitchEditorApplication.getSelectedColor();
		// Color 0 means no color selected, and then no draft is drawn.
		if (color != 0)
			drawState.drawSolid(canvas, color);
		selectState.drawPattern(canvas);
		// step 4: draw grid over everything, unless zoomed out too far
		if ((gridVisible)&&(getScaleFactor() >= 0.25))
			drawGrid(canvas);
		// step 5: draw ruler labels of current view area
		Rect rect = new Rect();
		getLocalVisibleRect(rect);
		// Label values are 1-based cells, and the right and bottom values are capped to the
		// pattern size. Example: viewportCell (0,0), visible width 360 with left padding 36 fully
		// shown, 32 px cells: (360-36)/32 = 10, so labels read x:1 y:1 and x:11.
		int leadingXPadding = Math.max(getPaddingLeft() - rect.left, 0);
		int cellsVisible = (rect.width() - leadingXPadding) / squareSize;
		int leadingYPadding = Math.max(getPaddingTop() - rect.top, 0);
		int cellsVisibleY = (rect.height() - leadingYPadding) / squareSize;
		int posX = viewportCell.first+1;
		int posY = viewportCell.second+1;
		int lastVisibleX = Math.min(cellsVisible+posX, CrossStitchEditorApplication.getWidth());
		int lastVisibleY = Math.min(cellsVisibleY+posY, CrossStitchEditorApplication.getHeight());
		String leftRuler = new StringBuilder("x:").append(posX).append(" y:").append(posY).toString();
		String rightRuler = new StringBuilder("x:").append(lastVisibleX).toString();
		String bottomRuler = new StringBuilder("y:").append(lastVisibleY).toString();
		drawLabel(canvas, leftRuler, rect, LabelCorner.TOP_LEFT);
		drawLabel(canvas, rightRuler, rect, LabelCorner.TOP_RIGHT);
		drawLabel(canvas, bottomRuler, rect, LabelCorner.BOTTOM_LEFT);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Full pattern size plus padding, e.g. 100 columns at 32 px is 3200 px plus left and right
		// padding; the scroll views scroll over this.
		int fullWidth = getPaddingLeft() + getPaddingRight() + CrossStitchEditorApplication.getWidth() * squareSize;
		int fullHeight = getPaddingBottom() + getPaddingTop() + CrossStitchEditorApplication.getHeight() * squareSize;
		int viewWidth = resolveSizeAndState(fullWidth, widthMeasureSpec, 1);
		int viewHeight = resolveSizeAndState(fullHeight, heightMeasureSpec, 1);
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * One-finger touches are handled by current edit tool,
	 * multi-finger touches are passed to zoom detector
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are consumed but ignored while the application is not ready.
		if (!CrossStitchEditorApplication.isReady())
		{
			return true;
		}
		switch (event.getPointerCount())
		{
		// The outer scroll views scroll only with MOVE, so other tools get the drag. The parent
		// and grandparent must be the design scroll views for these casts.
		case 1: // one-finger touch events
			((DesignScrollView)getParent()).setEnableScrolling(tool == EditTool.MOVE);
			((DesignHorizontalScrollView)getParent().getParent()).setEnableScrolling(tool == EditTool.MOVE);
			// get coordinate offsets
			Point deviation = new Point(0, 0);
			// line anchors are at half-cell steps
			if (tool == EditTool.DRAW_LINE)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					deviation = AnchorSelectDialog.getBeginningAnchor();
				else
					if (event.getAction() == MotionEvent.ACTION_MOVE)
						deviation = AnchorSelectDialog.getEndingAnchor();
				// Anchors are half-cell steps: an anchor of 1 at 32 px shifts the point by 16 px.
				deviation.set((int)(0.5*squareSize*deviation.x), (int)(0.5*squareSize*deviation.y));
			}
			// Touches snap to cell corners. The column range is narrowed by one on the side of a
			// half-cell anchor offset, so the shifted x stays within the pattern.
			int left = clampInt((int)(event.getX()-getPaddingLeft())/squareSize, (deviation.x < 0)?1:0, CrossStitchEditorApplication.getWidth()+((deviation.x > 0)?-1:0))*squareSize + getPaddingLeft() + deviation.x;
			int top = clampInt((int)(event.getY()-getPaddingTop())/squareSize, 0, CrossStitchEditorApplication.getHeight()+((deviation.y==0)?0:-1))*squareSize + getPaddingTop() + deviation.y;
			Point location = screenToCell(event.getX(), event.getY());
			GridPoint cell = findCellAt(Pair.create(location.x, location.y));
			Integer cellColor = getColorAt(Pair.create(location.x, location.y));
			Integer selectedColor = CrossStitchEditorApplication.getSelectedColor();
			boolean doForwardDraw = false;
			switch (event.getAction())
			{
			case MotionEvent.ACTION_CANCEL:
				// save all changes if any
				if (!fillChanges.getPages().isEmpty())
					app.pushAction(fillChanges);
				if (!typeChanges.getGroups().isEmpty())
					app.pushAction(typeChanges);
				if (!completenessChanges.getGroups().isEmpty())
					app.pushAction(completenessChanges);
				break;
			case MotionEvent.ACTION_UP:
				// finalize all changes, if any
				switch (tool)
				{
				case DRAW_SHAPE:
					if(selectedColor != 0)
						commitSelectionChanges();
					break;
				case COPY_PASTE:
					pasteSelection();
					break;
				case DRAW_TEXT:
					pasteText();
					break;
				case DRAW_LINE:
					commitLine();
					break;
				case FILL_CELL:
					if (!fillChanges.getPages().isEmpty())
						app.pushAction(fillChanges);
					break;
				case PICK_COLOR:
					if (cellColor != 0)
					pickColor(cellColor);
					break;
				case FILL_AREA:
					// Fill starts only on an existing, not completed stitch. It runs on the thread
					// pool rather than the serial AsyncTask executor.
					if ((selectedColor != 0) && (cell != null) && (!cell.highlighted))
					{
						// long-running operation - launch background task
						AsyncTask<Void, Void, Boolean> fillTask = new FloodFillTask(this.getContext(), cell);
						fillTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					break;
				case EDIT_TYPE:
					if (cell != null)
					{
						// Area marking runs as a flood fill only if the touched cell's type
						// differs; otherwise the per-cell changes from the gesture are committed.
						if ((StitchTypeFragment.getStitchMode() == StitchTypeFragment.MarkMode.MARK_AREA)&&(cell.type != chosenStitch.type)&&(!cell.highlighted))
							new TypeFillTask(this.getContext(), cell).execute();
						else if (!typeChanges.getGroups().isEmpty())
							app.pushAction(typeChanges);
					}
					break;
				case EDIT_COMPLETENESS:
					if (cell != null)
					{
						if(CompletenessModeDialogFragment.getCompletenessMode() == CompletenessModeDialogFragment.CompletenessMode.MARK_AREA)
							new CompletenessFillTask(this.getContext(), cell).execute();
						else if (!completenessChanges.getGroups().isEmpty())
							app.pushAction(completenessChanges);
					}
					break;
				default:
					break;
				}
				break;
			// first click at target area: line start, rect first corner, color picker etc.
			case MotionEvent.ACTION_DOWN:
				// Copy/paste and text use the select frame. Text is rasterized anew at each touch,
				// so current font settings apply.
				if ((tool == EditTool.COPY_PASTE)||(tool == EditTool.DRAW_TEXT))
				{
					if(tool == EditTool.DRAW_TEXT)
						rasterizeText();
					selectState.setFillStyle(ShapeTool.ShapeFillStyle.BORDER);
					selectState.setStartPoint(left, top);
					selectState.setEndPoint(left, top);
				}
				else
				{
					drawState.setStartPoint(left, top);
			    	drawState.setEndPoint(left, top);
				}
				// Change accumulators start fresh on each touch, and ACTION_UP or ACTION_CANCEL
				// pushes them as one undo action.
				if (selectedColor != 0)
				{
					switch (tool)
					{
					case FILL_CELL:
						fillChanges = new PatternPages();
						break;
					default:
						break;
					}
				}
				if (tool == EditTool.EDIT_TYPE)
				{
					typeChanges = new StitchPlan();
				}
				if ((tool == EditTool.EDIT_COMPLETENESS)&&(CompletenessModeDialogFragment.getCompletenessMode() == CompletenessModeDialogFragment.CompletenessMode.MARK_STITCH))
				{
					completenessChanges = new StitchPlan();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// pass current point coordinates to acting tool
				switch (tool)
				{
				case DRAW_LINE:
				{
					double distance = Math.sqrt(Math.pow(drawState.getStartPoint().x - left, 2.0) + Math.pow(drawState.getStartPoint().y - top, 2.0));
					// The draft line follows only after the finger moves a quarter cell, 8 px at
					// 32 px cells; the eraser never shows a draft line.
					if ((selectedColor != 0)&&(selectedColor != CrossStitchEditorApplication.ERASER)&&(distance >= squareSize*0.25))
						doForwardDraw = true;
					break;
				}
				case DRAW_SHAPE:
					if (selectedColor != 0)
						doForwardDraw = true;
					break;
				case EDIT_TYPE:
					if (cell != null)
					{
						if (StitchTypeFragment.getStitchMode() == StitchTypeFragment.MarkMode.MARK_STITCH)
							changeCellType(cell, cellColor);
					}
					break;
				case EDIT_COMPLETENESS:
					if (cell != null)
					{
						if (CompletenessModeDialogFragment.getCompletenessMode() == CompletenessModeDialogFragment.CompletenessMode.MARK_STITCH)
							toggleCompleteness(cell, cellColor);
					}
					break;
				case FILL_CELL:
					if (selectedColor != 0)
					{
						if (cell != null)
							fillCell(cell, cellColor);
					}
					break;
				case DRAW_TEXT:
					centerSelectionAt(textSelection, left, top);
					invalidate();
					break;
				case COPY_PASTE:
					if ((CopyPasteFragment.getMode() == CopyPasteFragment.ClipMode.COPY)||(CopyPasteFragment.getMode() == CopyPasteFragment.ClipMode.CUT))
					{
						selectState.setEndPoint(left, top);	
					}
					else
					{
						centerSelectionAt(selection, left, top);
					}
					invalidate();
					break;
				default:
					break;
				}
				if (doForwardDraw)
				{
					drawState.setEndPoint(left, top);
					invalidate();
				}
				break;
			}
			break;
		default:
			// multifinger action for zoom
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				// Stops the parent scroll views from intercepting the pinch.
				getParent().requestDisallowInterceptTouchEvent(true);
				scaleDetector.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				getParent().requestDisallowInterceptTouchEvent(true);
				scaleDetector.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
			scaleDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE)
		{
			// load UI palette defined in preferences
		    SharedPreferences sp = ((CrossStitchEditorApplication)getContext().getApplicationContext()).getPreferences();
		    gridPaint.setColor(sp.getInt("gridColor", Color.BLACK));
		    canvasColor = sp.getInt("canvasColor", Color.DKGRAY);
		    // Ruler text contrasts with the canvas color; grid lines use their own preference
		    // color.
		    rulerTextColor = getContrastingColor(canvasColor);
		    setBackgroundColor(canvasColor);
		    Activity wnd = (Activity)getContext();
			if (sp.getBoolean("screenKeepOn", false))
	        	wnd.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        else
	        	wnd.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        // Forces a minimap rebuild on the next draw.
	        miniMapOutdated = true;
		}
	}
	
	/**
	 * Sets or resets completeness mark on all stitches, as one undoable action
	 * @param markCompleted sets or resets completeness mark on all stitches 
	 */
	public final void setCompleteAll(boolean markCompleted)
	{
		// deep copy of current stitches for undo
		Map<Integer, ArrayList<GridPoint>> stitchesBefore = new HashMap<>();
		for (Map.Entry<Integer, ArrayList<GridPoint>> group : app.getDesign().stitches.entrySet())
		{
			Integer color = group.getKey();
			ArrayList<GridPoint> cells = group.getValue();
			ArrayList<GridPoint> cellCopies = new ArrayList<>();
			for (GridPoint p : cells)
				cellCopies.add(new GridPoint(p));
			stitchesBefore.put(color, cellCopies);
		}
		for (ArrayList<GridPoint> stitches : app.getDesign().stitches.values())
		{
			Iterator<GridPoint> iter = stitches.iterator();
			while (iter.hasNext())
				iter.next().highlighted = markCompleted;
		}
		// The command gets the pre-change copies and the live map, which now holds the new marks.
		CompletenessCommand action = new CompletenessCommand(stitchesBefore, app.getDesign().stitches);
		app.pushAction(action);
		markDirty();
	}
	
	/**
	 * Change size of grid cell in viewport, keeping given cell at the same place on screen
	 * @param newZoom [in] - new scale factor
	 * @param srcPoint [in] - grid cell to keep in place, or null for the center of visible area
	 */
	public void zoomTo(float newZoom, Point srcPoint)
	{
		Rect rect = new Rect();
		getLocalVisibleRect(rect);
		Point gridCell = srcPoint;
		// get cell position in grid
		if (srcPoint == null)
		{
			gridCell = screenToCell(rect.centerX(), rect.centerY());
		}
		// transform it to screen pixel anchor
		Point screenPoint = cellToScreen(gridCell.x, gridCell.y);
		// These are the anchor's relative place in the visible rect, kept across the zoom.
		// Example: an anchor at x 500 in a rect starting at 300 and 800 wide gives 0.25.
		float xOff = ((float)screenPoint.x-rect.left)/rect.width();
		float yOff = ((float)screenPoint.y-rect.top)/rect.height();
		// update widget dimensions
		setScaleFactor(newZoom);
		invalidate();
		requestLayout();
		// scroll parent to old position
		if (srcPoint == null)
		{
			final Point finalGridCell = gridCell;
			// Without a gesture anchor, scrolling is posted so it runs after this call returns
			// instead of inside it.
			postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					scrollToCell(finalGridCell, xOff, yOff);
				}
			}, 0);
		}
		else
			scrollToCell(gridCell, xOff, yOff);
	}

	/**
	 * Renders minimap bitmap of the whole pattern in background,
	 * with a frame of the visible area
	*/
	private class MiniMapTask extends AsyncTask<Void, String, Bitmap>
	{
		Rect viewRect = new Rect();
		private List<Paint> tintPaints = new ArrayList<>();
		private boolean showCompleted = false;

		/**
		 * Creates minimap bitmap, one pixel per cell
		 */
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			try
			{
				int backgroundColor = Color.WHITE;
				// One pixel per cell; ARGB_4444 uses half the memory of ARGB_8888.
				Bitmap renderBitmap = Bitmap.createBitmap(CrossStitchEditorApplication.getWidth(), CrossStitchEditorApplication.getHeight(), Bitmap.Config.ARGB_4444);
				Canvas canvas = new Canvas(renderBitmap);
				canvas.drawColor(backgroundColor);
				// then draw all cells over background
				List<Integer> ids = app.getColorIds();
				Iterator<Integer> colorIds = ids.iterator();
				// colorOffset follows the getColorIds() order of colorPaints and advances even
				// when a color's list is missing.
				int colorOffset = 0;
				while (colorIds.hasNext())
				{
					if (isCancelled())
						return null;
					try
					{
						List<GridPoint> cells = Collections.unmodifiableList(app.getDesign().stitches.get(colorIds.next()));
						// The pen and shape tools change the lists while holding the map.
						synchronized (app.getDesign().stitches)
						{
							for (GridPoint p : cells)
							{
								if (isCancelled())
									return null;
								// With showCompleted, completed stitches use the full color and
								// others the alpha 100 tint.
								Paint cellPaint = (showCompleted)?(p.highlighted)?colorPaints.get(colorOffset):tintPaints.get(colorOffset):colorPaints.get(colorOffset);
								canvas.drawPoint(p.first, p.second, cellPaint);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					colorOffset++;
				}
				Paint tempPaint = new Paint(getLinePaint());
				tempPaint.setStrokeWidth(1);
				for (Integer color : ids)
				{
					if (isCancelled())
						return null;
					try
					{
						List<LineSegment> lines = Collections.unmodifiableList(app.getDesign().backStitches.get(color));
						synchronized (lines)
						{
							Iterator<LineSegment> lineIterator = lines.iterator();
							tempPaint.setColor(color);
							while (lineIterator.hasNext())
							{
								LineSegment linePosition = lineIterator.next();
								PointF p1 = linePosition.getStart();
								PointF p2 = linePosition.getEnd();
								canvas.drawLine(p1.x, p1.y, p2.x, p2.y, tempPaint);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// Visible size in cells, e.g. 800 px at 32 px cells is 25.
				int rectWidth = (viewRect.width()/squareSize);
				int rectHeight = (viewRect.height()/squareSize);
				Log.d("Scroll Pos", viewportCell.first + " " + viewportCell.second);
				Log.d("Viewport size", rectWidth+" "+rectHeight);
				app.setThumbnail(renderBitmap);
				// frame the visible area, unless whole pattern is visible
				Rect viewportHighlight = new Rect(viewportCell.first, viewportCell.second, viewportCell.first + rectWidth, viewportCell.second + rectHeight);
				if ((viewportHighlight.width() < renderBitmap.getWidth()) || (viewportHighlight.height() < renderBitmap.getHeight()))
				{
					canvas.drawRect(viewportHighlight, viewportPaint);
				}
				return renderBitmap;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Called in UI thread, when minimap recreation was finished in doInBackground
		 */
		@Override
		protected void onPostExecute(Bitmap result)
		{
			View miniMap = getMiniMapView();
			if ((miniMap != null) && (result != null))
			{
				ImageView mapIcon = miniMap.findViewById(R.id.hintImage_imageView);
				mapIcon.setImageBitmap(result);
				// miniMapOutdated clears only when a bitmap reached the minimap view, so a failed run
				// or a missing minimap view is retried on the next draw.
				miniMapOutdated = false;
			}
		}

		/**
		 * Called before task start to prepare translucent paints of not completed cells
		 */
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread, so the view rect and preferences are read before the
			// background work starts.
			getGlobalVisibleRect(viewRect);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
			if (sp != null)
			{
				showCompleted = sp.getBoolean("miniMapShowCompleted", false);
				if (showCompleted)
				{
					tintPaints.clear();
					for (Paint p : colorPaints)
					{
						Paint pnew = new Paint(p);
						// 100 of 255 alpha.
						pnew.setAlpha(100);
						tintPaints.add(pnew);
					}
				}
			}
		}
		
	};

	/**
	 * Returns view of the minimap fragment, or null
	 */
	private View getMiniMapView()
	{
		FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
		Fragment fragment = null;
		try
		{
			fragment = fm.findFragmentById(R.id.container).getChildFragmentManager().findFragmentById(R.id.drawer_fragment);
		}
		catch(NullPointerException e)
		{
		}
		View miniMap = null;
		if (fragment != null)
			miniMap = fragment.getView();
		return miniMap;
	}
	
	/**
	 * Returns color id of the stitch at given cell, or 0 if there is none
	 */
	private Integer getColorAt(Pair<Integer, Integer> cellLocation)
	{
		try
		{
			// The first color list containing the location wins; any failure also gives 0.
			for (Integer color : app.getDesign().stitches.keySet())
			{
				if(app.getDesign().stitches.get(color).contains(cellLocation))
					return color;
			}
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	/**
	 * Retrieves cell at defined grid coordinate, or null
	 */
	private GridPoint findCellAt(Pair<Integer, Integer> cellLocation)
	{
		try
		{
			for (Map.Entry<Integer, ArrayList<GridPoint>> entry : app.getDesign().stitches.entrySet())
			{
				ArrayList<GridPoint> cells = entry.getValue();
				final int index = cells.indexOf(cellLocation);
				if (index != -1)
					return cells.get(index);
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Collects visible cells of given colors
	 * @param colorIds [in] - colors must be processed
	 * @return list of visible cells, divided by color group
	 */
	private ArrayList<ColorGroup> groupVisibleCells(List<Integer> colorIds)
	{
		ArrayList<ColorGroup> cellGroups = new ArrayList<>();
		Iterator<Integer> colors = colorIds.iterator();
		Rect mask = new Rect();
		getLocalVisibleRect(mask);
		// index advances for every color, whether or not it has a list or visible cells, so it
		// stays the color's palette position.
		int index = 0;
		while (colors.hasNext())
		{
			Integer color = colors.next();
			try
			{
				List<GridPoint> cells = Collections.unmodifiableList(app.getDesign().stitches.get(color));
				ArrayList<GridPoint> visibleCells = new ArrayList<>();
				Iterator<GridPoint> cellIterator = cells.iterator();
				while (cellIterator.hasNext())
				{
					GridPoint cell = cellIterator.next();
					int left = getPaddingLeft() + cell.first*squareSize;
					int top = getPaddingTop() + cell.second*squareSize;
					// Only cells intersecting the visible rect are collected, so copy, cut and
					// shape fills act only on what is on screen.
					if (mask.intersects(left, top, left+squareSize, top+squareSize))
					{
						visibleCells.add(cell);
					}
				}
				// skip colors with no visible cells at all
				if (!visibleCells.isEmpty())
				{
					ColorGroup colorGroup = new ColorGroup(color, index);
					colorGroup.cells = visibleCells;
					cellGroups.add(colorGroup);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			index++;
		}
		return cellGroups;
	}
	
	/*
	 * Finishes COPY_PASTE tool action: copies (or cuts) the framed area,
	 * or pastes the clipboard at the frame position
	 */
	private void pasteSelection()
	{
		Point currentPosition = selectState.getStartPoint();
		boolean documentChanged = false;
		if ((CopyPasteFragment.getMode() != CopyPasteFragment.ClipMode.COPY)&&(CopyPasteFragment.getMode() != CopyPasteFragment.ClipMode.CUT))
		{
			if (selection.getFabricName().isEmpty())
				return;
			// (-1, -1) is set by resetSelectionPosition and means nothing has been copied.
			if ((selection.getStartX() == -1)&&(selection.getStartY() == -1))
			{
				CrossStitchEditorApplication.showToast(Gravity.CENTER, getContext().getString(R.string.error_clipboard_is_empty));
				selection.clear();
			}
			else if (!app.getFabricName().equals(selection.getFabricName()))
			{
				CrossStitchEditorApplication.showToast(Gravity.CENTER, getContext().getString(R.string.error_copy_paste_different_size));
			}
			else
			{
				Point position = new Point((currentPosition.x-getPaddingLeft())/squareSize, (currentPosition.y-getPaddingTop())/squareSize);
				selection.setStart(position.x, position.y);
				// Snapshot taken before any change, for the undo action.
				StitchData undoData = new StitchData(app.getDesign());
				// lines inside the pasted area are replaced
				RectF pasteRect = new RectF(position.x, position.y, position.x + selection.getWidth(), position.y + selection.getHeight());
				for (Map.Entry<Integer, ArrayList<LineSegment>> entry : app.getDesign().backStitches.entrySet())
				{
					Iterator<LineSegment> lineIterator = entry.getValue().iterator();
					while (lineIterator.hasNext())
					{
						if (pasteRect.contains(lineIterator.next().getBounds()))
						{
							lineIterator.remove();
							documentChanged = true;
						}
					}
				}
				// add clipboard colors missing in the palette
				Set<Integer> newColors = new HashSet<>();
				newColors.addAll(selection.getStitches().keySet());
				newColors.addAll(selection.getBackStitches().keySet());
				newColors.removeAll(app.getColorIds());
				if (!newColors.isEmpty())
				{
					app.addColors(new ArrayList<>(newColors));
					// Paints are rebuilt so new colors get paints at their new positions.
					rebuildColorPaints();
				}
				for (Integer color : selection.getStitches().keySet())
				{
					for (GridPoint cell : selection.getStitches().get(color))
					{
						// A clipboard stitch lands only where removeStitchAt found and removed a
						// stitch of any color, so cells without a stitch stay empty.
						if (removeStitchAt(cell) != null)
						{
							if (!app.getDesign().stitches.containsKey(color))
								app.getDesign().stitches.put(color, new ArrayList<GridPoint>());
							app.getDesign().stitches.get(color).add(new GridPoint(cell));
							documentChanged = true;
						}
					}
				}
				// only lines that fit into the pattern are pasted
				RectF patternRect = new RectF(0, 0, CrossStitchEditorApplication.getWidth(), CrossStitchEditorApplication.getHeight());
				Map<Integer, ArrayList<LineSegment>> lines = selection.getBackStitches();
				for (Integer color : lines.keySet())
				{
					for (LineSegment segment : lines.get(color))
					{
						if (patternRect.contains(segment.getBounds()))
						{
							if (!app.getDesign().backStitches.containsKey(color))
								app.getDesign().backStitches.put(color, new ArrayList<LineSegment>());
							app.getDesign().backStitches.get(color).add(new LineSegment(segment));
							documentChanged = true;
						}
					}
				}
				// Undo is recorded only when something changed, together with the colors added for
				// this paste.
				if (documentChanged)
				{
					app.pushAction(new DocumentState(undoData, new StitchData(app.getDesign()), new ArrayList<>(newColors)));
					markDirty();
				}
			}
		}
		else
		{	
			// copy or cut the framed area to the clipboard
			Point first = screenToCell(currentPosition.x, currentPosition.y);
			// The ALL fill style makes intersects cover the inside of the frame, not just its
			// border.
			selectState.setFillStyle(ShapeTool.ShapeFillStyle.ALL);
			Point lastPoint = selectState.getEndPoint();
			Point last = screenToCell(lastPoint.x, lastPoint.y);
			selection.clear();
			// Cell bounds are sorted so dragging up or left works. Example: from (5,7) to (2,3)
			// gives width 3 and height 4.
			RectF selectionRect = new RectF(first.x, first.y, last.x, last.y);
			selectionRect.sort();
			boolean cutMode = (CopyPasteFragment.getMode() == CopyPasteFragment.ClipMode.CUT);
			// Only cut needs an undo snapshot. Copy never sets documentChanged, so the null
			// snapshot is never pushed.
			StitchData undoData = cutMode ? new StitchData(app.getDesign()) : null;
			for (ColorGroup group : groupVisibleCells(app.getColorIds()))
			{
				for (GridPoint cell : group.cells)
				{
					Point target = cellToScreen(cell.first, cell.second);
					Rect cellRect = new Rect(target.x, target.y, target.x+squareSize, target.y+squareSize);
					if (selectState.intersects(cellRect))
					{
						selection.addStitch(group.color, cell);
						// cut stitches are replaced with eraser cells
						if (cutMode)
						{
							// Cut stitches move to the eraser list as not completed; the eraser
							// id's list must exist.
							GridPoint removedStitch = removeStitchAt(cell);
							if (removedStitch != null)
							{
								removedStitch.highlighted = false;
								app.getDesign().stitches.get(CrossStitchEditorApplication.ERASER).add(removedStitch);
								documentChanged = true;
							}
						}
					}
				}
			}
			selection.setRegion(first.x, first.y, (int)selectionRect.width(), (int)selectionRect.height(), app.getFabricName());
			// copy all lines contained by selected rect
			for (Integer color : app.getDesign().backStitches.keySet())
			{
				ArrayList<LineSegment> lines = app.getDesign().backStitches.get(color);
				Iterator<LineSegment> lineIterator = lines.iterator();
				while (lineIterator.hasNext())
				{
					LineSegment segment = lineIterator.next();
					if (selectionRect.contains(segment.getBounds()))
					{
						selection.addBackStitch(color, segment);
						if (cutMode)
						{
							lineIterator.remove();
							documentChanged = true;
						}
					}
				}
			}
			if (documentChanged)
			{
				app.pushAction(new DocumentState(undoData, new StitchData(app.getDesign()), null));
				markDirty();
			}
		}
		// The frame is cleared after every copy, cut or paste.
		selectState.reset();
	}

	/**
	 * Pastes rasterized text at the frame position with selected color
	 */
	private void pasteText()
	{
		if (textSelection.getFabricName().isEmpty())
			return;
		Point currentPosition = selectState.getStartPoint();
		Point position = new Point((currentPosition.x-getPaddingLeft())/squareSize, (currentPosition.y-getPaddingTop())/squareSize);
		textSelection.setStart(position.x, position.y);
		StitchData undoData = new StitchData(app.getDesign());
		Integer color = CrossStitchEditorApplication.getSelectedColor();
		boolean modified;
		try
		{
			modified = false;
			// Only stitches of the selected color are pasted. If the color changed since
			// rasterizing, the missing list throws and the design is restored below.
			for (GridPoint cell : textSelection.getStitches().get(color))
			{
				if (removeStitchAt(cell) != null)
				{
					if (!app.getDesign().stitches.containsKey(color))
						app.getDesign().stitches.put(color, new ArrayList<GridPoint>());
					app.getDesign().stitches.get(color).add(new GridPoint(cell));
					modified = true;
				}
			}
		}
		catch (Exception e)
		{
			// Any failure restores the snapshot, so a partial paste is not kept.
			app.setDesign(undoData);
			CrossStitchEditorApplication.showToast(Gravity.CENTER, app.getString(R.string.error_paste_text));
			modified = false;
		}
		if (modified)
		{
			app.pushAction(new DocumentState(undoData, new StitchData(app.getDesign()), new ArrayList<>(Arrays.asList(new Integer[]{color}))));
			markDirty();
		}
		selectState.reset();
	}
	
	/**
	 * Finishes DRAW_LINE tool action: adds the drawn line,
	 * or with eraser color removes the line at its start point
	 */
	private void commitLine()
	{
		// Only line shapes are committed.
		if (drawState.getShapeType() != ShapeTool.ShapeType.LINE)
			return;
		if (CrossStitchEditorApplication.getSelectedColor().equals(CrossStitchEditorApplication.ERASER))
		{
			Point start = screenToCell(drawState.getStartPoint().x, drawState.getStartPoint().y);
			Map<Integer, ArrayList<LineSegment>> lineMap = app.getDesign().backStitches;
			for (Integer color : lineMap.keySet())
			{
				try
				{
					for (LineSegment segment : lineMap.get(color))
					{
						// Only the first line containing the start cell is removed. Returning
						// right away also keeps the for-each from continuing over the modified
						// list.
						if (segment.containsPoint(start))
						{
							lineMap.get(color).remove(segment);
							app.pushAction(new ColorChange(color, segment, ColorChange.ChangeType.REMOVE));
							drawState.reset();
							markDirty();
							return;
						}
					}
				}
				catch (NullPointerException e)
				{
					// no lines list for this color
				}
			}
		}
		else if (CrossStitchEditorApplication.getSelectedColor() != 0)
		{
			// line ends are stored in half-cell units
			PointF first = screenToCellFloat(drawState.getStartPoint().x, drawState.getStartPoint().y);
			PointF last = screenToCellFloat(drawState.getEndPoint().x, drawState.getEndPoint().y);
			// Ends are stored doubled and rounded, e.g. 2.5 cells becomes 5.
			Point endPointDouble = new Point(Math.round(2*first.x), Math.round(2*first.y));
			Point startPointDouble = new Point(Math.round(2*last.x), Math.round(2*last.y));
			Integer color = CrossStitchEditorApplication.getSelectedColor();
			LineSegment line = new LineSegment(endPointDouble, startPointDouble, drawState.getStrokeWidth());
			try
			{
				// The line is added only if the color already has a list; otherwise nothing is
				// recorded and the draft stays.
				app.getDesign().backStitches.get(color).add(line);
				app.pushAction(new ColorChange(color, line, ColorChange.ChangeType.ADD));
				drawState.reset();
				markDirty();
			}
			catch (NullPointerException e)
			{
				
			}
		}
	}
	
	/**
	 * Removes the first stitch at the given cell in any color and returns it, or null. Comparison
	 * is by coordinates only; returning right after the removal keeps the for-each from advancing
	 * over the changed list.
	 */
	private GridPoint removeStitchAt(Pair<Integer, Integer> position)
	{
		try
		{
			for (Map.Entry<Integer, ArrayList<GridPoint>> colorEntry : app.getDesign().stitches.entrySet())
			{
				for (GridPoint cell : colorEntry.getValue())
				{
					if (cell.first.equals(position.first)&&cell.second.equals(position.second))
					{
						colorEntry.getValue().remove(cell);
						return cell;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Scrolls so that given cell lands at given relative offsets of the visible area
	 * @param cellPosition
	 */
	private void scrollToCell(Point cellPosition, float xOff, float yOff)
	{
		// Scroll views are looked up by id in the root view, so they must exist there.
		Point screenPoint = cellToScreen(cellPosition.x, cellPosition.y);
		Rect rect = new Rect();
		getLocalVisibleRect(rect);
		int left = (int)(screenPoint.x - xOff*rect.width());
		int top = (int)(screenPoint.y - yOff*rect.height());
		HorizontalScrollView xScroll = getRootView().findViewById(R.id.horizontalScroll);
		ScrollView yScroll = getRootView().findViewById(R.id.verticalScroll);
		setScrollPosition(Pair.create(left, top));
		xScroll.setScrollX(left);
		yScroll.setScrollY(top);
	}
	
	private Point screenToCell(float x, float y)
	{
		// Clamped to the last cell, so touches in the padding map to edge cells.
		int left = clampInt((int)((x-getPaddingLeft())/squareSize), 0, CrossStitchEditorApplication.getWidth()-1);
		int top = clampInt((int)((y-getPaddingTop())/squareSize), 0, CrossStitchEditorApplication.getHeight()-1);
		return new Point(left, top);
	}

	private PointF screenToCellFloat(float x, float y)
	{
		// Clamped to the width, not width-1, so a line end can lie on the far border.
		float left = clampFloat((x - getPaddingLeft()) / squareSize, 0, CrossStitchEditorApplication.getWidth());
		float top = clampFloat((y - getPaddingTop()) / squareSize, 0, CrossStitchEditorApplication.getHeight());
		return new PointF(left, top);
	}

	private Point cellToScreen(int x, int y)
	{
		return new Point(getPaddingLeft()+x*squareSize, getPaddingTop()+y*squareSize);
	}

	/**
	 * Fills cell under the pen with selected color, using pen width
	 * @param cell
	 * @param cellColor
	 */
	private void fillCell(GridPoint cell, Integer cellColor)
	{
		// skip cells already in selected color and completed cells
		if ((!CrossStitchEditorApplication.getSelectedColor().equals(cellColor))&&(!cell.highlighted))
		{
			int penWidth = PenWidthDialogFragment.getSavedPenWidth();
			// Width 1 moves the single cell. The lists for cellColor and the selected color must
			// exist, otherwise nothing happens: the add comes first, so a missing list keeps the
			// cell where it is.
			if (penWidth == 1)
			{
				// just move cell from one list to another
				Map<Integer, ArrayList<GridPoint>> positions = app.getDesign().stitches;
				try
				{
					synchronized (positions)
					{
						positions.get(CrossStitchEditorApplication.getSelectedColor()).add(cell);
						positions.get(cellColor).remove(cell);
					}
					fillChanges.addPage(CrossStitchEditorApplication.getSelectedColor(), cellColor, Collections.singletonList(cell));
					markDirty();
				}
				catch (NullPointerException e)
				{
					
				}
			}
			else
			{
				// wider pen is a filled ellipse
				drawState.setFillStyle(ShapeTool.ShapeFillStyle.ALL);
				drawState.setShapeType(ShapeTool.ShapeType.ELLIPSE);
				drawState.setStrokeWidth(0.0f);
				// odd pen widths are centered on the cell middle
				float offset = ((penWidth % 2 != 0))?0.5f:0;
				float x = getPaddingLeft() + (offset+cell.first)*squareSize;
				float y = getPaddingTop() + (offset+cell.second)*squareSize;
				// Example: width 3 at 32 px centers on the cell middle with half size 48, covering
				// 3 cells; width 2 centers on the cell's top-left corner and covers 2.
				float halfShapeWidth = 0.5f*penWidth*squareSize;
				drawState.setStartPoint((int)(x - halfShapeWidth), (int)(y - halfShapeWidth));
				drawState.setEndPoint((int)(x + halfShapeWidth), (int)(y + halfShapeWidth));
				// drawState is borrowed for the pen ellipse and reset after, so a pending shape
				// draft is discarded.
				moveCellsToSelection(fillChanges);
				drawState.reset();
				markDirty();
			}
		}
	}

	/**
	 * Apply cell stitch type change operation
	 * @param cell
	 * @param cellColor
	 */
	private void changeCellType(GridPoint cell, Integer cellColor)
	{
		// Completed cells and cells already of the chosen type are left alone; both states are
		// recorded for undo.
		if ((cell.type != chosenStitch.type)&&(!cell.highlighted))
		{
			GridPoint startCell = new GridPoint(cell);
			cell.type = chosenStitch.type;
			GridPoint endCell = new GridPoint(cell);
			typeChanges.addGroup(cellColor, startCell, endCell);
			markDirty();
		}
	}

	/**
	 * Flips completeness state of cell, once per touch gesture
	 * @param cell
	 * @param cellColor
	 */
	private void toggleCompleteness(GridPoint cell, Integer cellColor)
	{
		// skip cells already toggled in this gesture
		for (StitchSegment group : completenessChanges.getGroups())
		{
			// ACTION_MOVE repeats over the same cell, so without this check the cell would flip
			// back and forth.
			if (!cellColor.equals(group.color))
				continue;
			for (GridPoint toggledCell : group.getBeforeStitches())
			{
				if (toggledCell.equals(cell))
					return;
			}
		}
		GridPoint startCell = new GridPoint(cell);
		cell.highlighted = !cell.highlighted;
		GridPoint endCell = new GridPoint(cell);
		completenessChanges.addGroup(cellColor, startCell, endCell);
		markDirty();
	}

	/**
	 * Moves all visible cells inside drawn shape to selected color,
	 * as one undoable action
	 */
	private void commitSelectionChanges()
	{
		PatternPages pages = new PatternPages();
		moveCellsToSelection(pages);	
		drawState.reset();
		// An undo page is pushed only when cells moved; the view is redrawn anyway.
		if (!pages.getPages().isEmpty())
			app.pushAction(pages);
		markDirty();
	}
	
	/**
	 * Moves visible cells inside the drawn shape to selected color
	 * and records the moves.
	 * @param moveState
	 */
	private void moveCellsToSelection(PatternPages moveState)
	{
		List<Integer> colorIds = app.getColorIds();
		// eraser cells are painted over too
		colorIds.add(CrossStitchEditorApplication.ERASER);
		Iterator<ColorGroup> colors = groupVisibleCells(colorIds).iterator();
		Map<Integer, ArrayList<GridPoint>> colorMap = app.getDesign().stitches;
		while (colors.hasNext())
		{
			ColorGroup group = colors.next();
			ArrayList<GridPoint> movedCells = new ArrayList<>();
			Iterator<GridPoint> cells = group.cells.iterator();
			while (cells.hasNext())
			{
				try
				{
					GridPoint cell = cells.next();
					// skip cells that already in target color and completed cells too
					if (!cell.highlighted && !group.color.equals(CrossStitchEditorApplication.getSelectedColor()))
					{
						int left = cell.first*squareSize+getPaddingLeft();
						int top = cell.second*squareSize+getPaddingTop();
						Rect rect = new Rect(left, top, left+squareSize, top+squareSize);
						if (drawState.intersects(rect))
						{
							synchronized (colorMap)
							{
								// added first, so a color without a list leaves the cell in its own
								colorMap.get(CrossStitchEditorApplication.getSelectedColor()).add(cell);
								colorMap.get(group.color).remove(cell);
							}
							movedCells.add(cell);
						}
					}
				}
				catch (Exception e)
				{
				}
			}
			if (!movedCells.isEmpty())
				moveState.addPage(CrossStitchEditorApplication.getSelectedColor(), group.color, movedCells);
		}
	}

	/**
	 * Places the select frame with size of given selection centered at given screen point
	 */
	private void centerSelectionAt(Selection sel, int left, int top)
	{
		int selWidth = sel.getWidth()*squareSize;
		int selHeight = sel.getHeight()*squareSize;
		// Half sizes are whole cells so the frame stays on the grid. Example: width 5 gives 2
		// cells, so at 32 px the frame spans from left-64 to left+96.
		int selHalfWidth = ((int)(sel.getWidth()*0.5f))*squareSize;
		int selHalfHeight =	((int)(sel.getHeight()*0.5f))*squareSize;
		selectState.setStartPoint(left-selHalfWidth, top-selHalfHeight);
		selectState.setEndPoint(left-selHalfWidth+selWidth, top-selHalfHeight+selHeight);
	}

	/**
	 * Switches edit tool and shows its options fragment
	 * @param tool_id ordinal of selected tool
	 */
	public final void setTool(int tool_id)
	{
		// Out-of-range ids fall back to MOVE.
		tool = ((tool_id >= 0) && (tool_id < EditTool.values().length)) ? DesignView.EditTool.values()[tool_id] : DesignView.EditTool.MOVE;
		FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
		if (fragmentManager == null)
			return;
		// remove previous options fragment
		Fragment previousOptions = fragmentManager.findFragmentById(R.id.options_screen_frame);
		if (previousOptions != null)
		{
			FragmentTransaction tran = fragmentManager.beginTransaction();
			tran.remove(previousOptions);
			tran.commit();
		}
		Fragment fn = null;
		switch (tool)
		{
		case FILL_CELL:
			fn = new PenWidthDialogFragment();
			break;
		case MOVE:
			fn = new ZoomFragment();
			break;
		case EDIT_COMPLETENESS:
			fn = new CompletenessModeDialogFragment();
			break;
		case EDIT_TYPE:
			StitchTypeFragment stf = new StitchTypeFragment();
			stf.setStitch(chosenStitch);
			fn = stf;
			break;
		case DRAW_LINE:
			LineWidthFragment lwf = new LineWidthFragment();
			lwf.setShape(drawState);
			fn = lwf;
			break;
		case DRAW_SHAPE:
			ShapeOptionsFragment sof = new ShapeOptionsFragment();
			sof.setShape(drawState);
			fn = sof;
			break;
			// fn == null for PICK_COLOR & FILL_AREA as no any options to select
		case DRAW_TEXT:
			fn = new FontSettingsFragment();
			break;
		case COPY_PASTE:
			fn = new CopyPasteFragment();
			break;
		default:
			break;
		}
    	// Only one options fragment is shown at a time; tools with no options leave the frame
    	// empty.
    	if (fn != null)
    	{
    		FragmentTransaction tr = fragmentManager.beginTransaction();
    		tr.add(R.id.options_screen_frame, fn);
    		tr.commit();
    	}
	}
	
	/**
	 * Redraws view and schedules minimap update after design changes
	 */
	public final void markDirty()
	{
		// The next onDraw restarts the minimap task.
		miniMapOutdated = true;
		invalidate();
	}

	/**
	 * Applies a view preference
	 * @param preference - scheme is the switch id, scheme specific part is its boolean value
	 */
	public final void applyPreference(Uri preference)
	{
		// The scheme must be a decimal view id; a non-numeric scheme throws NumberFormatException.
		switch (Integer.parseInt(preference.getScheme()))
		{
		case R.id.gridSwitch:
			gridVisible = Boolean.parseBoolean(preference.getSchemeSpecificPart());
			invalidate();
			break;
		case R.id.colorsSwitch:
			colorsVisible = Boolean.parseBoolean(preference.getSchemeSpecificPart());
			invalidate();
			break;
		case R.id.currentActionSwitch:
			boolean actionSwitchVisible = Boolean.parseBoolean(preference.getSchemeSpecificPart());
			EditorFragment fn = getDesignScreenFragment();
			if (fn != null)
				fn.setActionSwitchVisible(actionSwitchVisible);
			break;
		case R.id.recentColorsViewSwitch:
			boolean recentColorsVisible = Boolean.parseBoolean(preference.getSchemeSpecificPart());
			EditorFragment fn2 = getDesignScreenFragment();
			if (fn2 != null)
				fn2.setRecentColorsVisible(recentColorsVisible);
			break;
		case R.id.iconsSwitch:
			iconsVisible = Boolean.parseBoolean(preference.getSchemeSpecificPart());
			invalidate();
			break;
		}
	}
	
	/**
	 * @return the editor fragment or NULL if it not exists
	 */
	private EditorFragment getDesignScreenFragment()
	{
		EditorFragment fn = null;
		FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
		try
		{
			Fragment fr = fragmentManager.findFragmentById(R.id.container);
			// A new editor still making its view has no buttons to move yet.
			if (fr instanceof EditorFragment && fr.getView() != null)
				fn = (EditorFragment)fr;
		}
		catch (NullPointerException e)
		{
		}
		return fn;
	}

	/**
	 * Recreates the banner ad view and loads an ad into it
	 */
	private class AdLoadTask extends AsyncTask<Void, Void, Void>
	{
		private AdView adView = null;
		private AdRequest adRequest = null;

		@Override
		protected Void doInBackground(Void... params)
		{
			// Only the request is built in the background; views are touched in onPostExecute on
			// the UI thread.
			adRequest = new AdRequest.Builder().build();
			return null;
		};

		@Override
		protected void onPostExecute(Void result)
		{
			FragmentManager fragmentManager = ((FragmentActivity) getContext()).getSupportFragmentManager();
			Fragment fragment = null;
			try
			{
				fragment = fragmentManager.findFragmentById(R.id.container);
			}
			catch (NullPointerException e)
			{
			}
			if ((fragment != null) && (fragment.getView() != null))
			{
				adView = fragment.getView().findViewById(R.id.adView);
				if (adView == null)
					return;
				// keep layout of the old view, then replace it with a new one
				RelativeLayout.LayoutParams adLayoutParams = (RelativeLayout.LayoutParams)adView.getLayoutParams();
				RelativeLayout parent= (RelativeLayout)adView.getParent(); 
				parent.removeView(adView);
				adView.destroy();
				adView = new AdView(parent.getContext());
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId(fragment.getString(R.string.test_headline_item));
				// The same id and layout params keep sibling rules referring to R.id.adView
				// working and let the next run find the new view.
				adView.setId(R.id.adView);
				adView.setLayoutParams(adLayoutParams);
				parent.addView(adView);
				adView.loadAd(adRequest);
			}
		}
	}

	/**
	 * Flood fill that changes stitch type of the connected area instead of its color
	 */
	private class TypeFillTask extends FloodFillTask
	{
		/**
		 * Captured when the task is created, before the constructor switches the selected color to
		 * the eraser id. It is restored on finish or cancel.
		 */
		private Integer initialColor = CrossStitchEditorApplication.getSelectedColor();
		
		/**
		 * Field initializers run after super() and before this body, so initialColor holds the
		 * user's color before it is switched to the eraser id 16777216. The flood fill then moves
		 * the connected area into the eraser list, and onPostExecute or onCancelled puts the
		 * user's color back.
		 */
		public TypeFillTask(Context context, GridPoint fillPoint)
		{
			super(context, fillPoint);
			// fill with eraser color to find the area, then restore
			CrossStitchEditorApplication.setSelectedColor(CrossStitchEditorApplication.ERASER);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			app.setBusy(false);
			if (result)
			{
				// cells found by the fill
				ArrayList<GridPoint> dirtyCells = app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor());
				// Taking out the eraser cells that existed before the fill leaves only the cells
				// the fill moved.
				dirtyCells.removeAll(previousCells);
				// restoreBackups puts back copies of the pre-fill lists, and those copies hold the
				// same GridPoint objects, since an ArrayList copy copies references. Changing the
				// type of dirtyCells below therefore changes the restored stitches themselves.
				restoreBackups();
				ArrayList<GridPoint> oldCellStates = new ArrayList<>();
				ArrayList<GridPoint> newCellStates = new ArrayList<>();
				for (GridPoint cell : dirtyCells)
				{
					oldCellStates.add(new GridPoint(cell));
					cell.type = chosenStitch.type;
					newCellStates.add(new GridPoint(cell));
				}
				app.pushAction(new StitchSegment(anchorColor, oldCellStates, newCellStates));
				markDirty();
			}
			CrossStitchEditorApplication.setSelectedColor(initialColor);
			dismissProgress();
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			CrossStitchEditorApplication.setSelectedColor(initialColor);
		}
	}

	/**
	 * Flood fill that toggles completeness of the connected area instead of its color
	 */
	private class CompletenessFillTask extends FloodFillTask
	{
		private Integer initialColor = CrossStitchEditorApplication.getSelectedColor();
		
		public CompletenessFillTask(Context context, GridPoint fillPoint)
		{
			super(context, fillPoint);
			// fill with eraser color to find the area, then restore
			CrossStitchEditorApplication.setSelectedColor(CrossStitchEditorApplication.ERASER);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			app.setBusy(false);
			if (result)
			{
				// cells found by the fill
				ArrayList<GridPoint> dirtyCells = app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor());
				dirtyCells.removeAll(previousCells);
				restoreBackups();
				ArrayList<GridPoint> oldCellStates = new ArrayList<>();
				ArrayList<GridPoint> newCellStates = new ArrayList<>();
				// Every cell of the area gets the opposite of the anchor's state, not its own
				// flipped state. For example, with a completed anchor the whole area becomes not
				// completed.
				boolean anchorCompleted = anchorCell.highlighted;
				for (GridPoint cell : dirtyCells)
				{
					oldCellStates.add(new GridPoint(cell));
					cell.highlighted = !anchorCompleted;
					newCellStates.add(new GridPoint(cell));
				}
				app.pushAction(new StitchSegment(anchorColor, oldCellStates, newCellStates));
				markDirty();
			}
			CrossStitchEditorApplication.setSelectedColor(initialColor);
			dismissProgress();
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			CrossStitchEditorApplication.setSelectedColor(initialColor);
		}
	}

	/**
	 * Fills the connected area of anchor cell's color with selected color, in background
	 */
	private class FloodFillTask extends AsyncTask<Void, Void, Boolean>
	{
		protected ArrayList<GridPoint> previousCells = null;
		private ArrayList<GridPoint> backupCells = null;
		protected GridPoint anchorCell = null;
		protected Integer anchorColor = null;
		private ProgressDialog progressDialog = null;
		private Context context = null;

		public FloodFillTask(Context context, GridPoint fillPoint)
		{
			this.context = context; 
			anchorCell = fillPoint;
			// anchorColor comes from the stitch lists, not the selected color; subclasses switch
			// the selected color after this.
			anchorColor = getColorAt(fillPoint);
		}
		
		/**
		 * Moves all cells connected to anchor from anchor color to selected color
		 * @param cells [in] - cells of anchor color in the bucket of anchor (work list)
		 * @param anchor [in] - point, from that fill started
		 */
		private void removeConnectedCells(ArrayList<GridPoint> cells, GridPoint anchor)
		{
			// findBucket gives null for a column beyond the last bucket, and nothing is filled
			// then.
			if (cells == null)
				return;
			ArrayList<GridPoint> colorCells = app.getDesign().stitches.get(anchorColor);
			colorCells.remove(anchor);
			cells.remove(anchor);
			// An explicit stack is used instead of recursion, so large areas do not deepen the
			// call stack. Each cell leaves the work list when pushed, so it is visited once.
			Stack<GridPoint> connected = new Stack<>();
			connected.push(anchor);
			ArrayList<GridPoint> patternCells = app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor());
			while (!connected.isEmpty())
			{
				GridPoint cell = connected.pop();
				patternCells.add(cell);
				List<Pair<Integer, Integer>> neighbours = Arrays.asList(
						new Pair<>(cell.first, cell.second-1),
						new Pair<>(cell.first-1, cell.second),
						new Pair<>(cell.first, cell.second+1),
						new Pair<>(cell.first+1, cell.second));
				for (Pair<Integer, Integer> pos : neighbours)
				{
					final int index = cells.indexOf(pos);
					if (index != -1)
					{
						final GridPoint neighbourCell = cells.get(index);
						cells.remove(neighbourCell);
						colorCells.remove(neighbourCell);
						connected.push(neighbourCell);
					}
				}
			}
		}

		private ArrayList<GridPoint> findBucket(ArrayList<ArrayList<GridPoint>> buckets, GridPoint cell, int vBucketSize)
		{
			int bucketIndex = cell.first / vBucketSize;
			// Bucket index is column divided by bucket size, e.g. column 65 with size 30 is bucket
			// 2; columns past the last bucket give null.
			return (bucketIndex < buckets.size()) ? buckets.get(bucketIndex) : null;
		}

		/**
		 * progressDialog stays null when onPreExecute cancelled early.
		 */
		public final void dismissProgress()
		{
			try
			{
				if (progressDialog != null)
					progressDialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected Boolean doInBackground(Void... nothing)
		{
			// Nothing to do when the selected color already equals the anchor color. FALSE makes
			// onPostExecute skip the undo record.
			if (CrossStitchEditorApplication.getSelectedColor().compareTo(anchorColor) != 0)
			{
				final long time = System.currentTimeMillis();
				// split cells to buckets of 30 columns to keep searches short
				int bucketCount = (int)(Math.ceil(CrossStitchEditorApplication.getWidth()/30.0));
				ArrayList<GridPoint> colorLayer = app.getDesign().stitches.get(anchorColor);
				if (colorLayer == null)
				{
					return Boolean.FALSE;
				}
				ArrayList<ArrayList<GridPoint>> parts = new ArrayList<>();
				ArrayList<Pair<GridPoint, GridPoint>> joints = new ArrayList<>();
				for (int i = 0; i < bucketCount; i++)
				{
					parts.add(new ArrayList<GridPoint>());
				}
				for (GridPoint cell : colorLayer)
				{
					if (isCancelled())
					{
						return Boolean.FALSE;
					}
					int bucketIndex = cell.first / 30;
					try
					{
						parts.get(bucketIndex).add(cell);
					}
					catch (NullPointerException e)
					{
						continue;
					}
					// remember neighbour pairs across bucket borders
					if ((cell.first % 30 == 0)&&(cell.first != 0)&&(cell.first != CrossStitchEditorApplication.getWidth()))
					{
						int neighbourIndex = colorLayer.indexOf(new Pair<>(cell.first - 1, cell.second));
						if (neighbourIndex != -1)
							joints.add(new Pair<>(cell, colorLayer.get(neighbourIndex)));
					}
				}
				// The fill starts in the anchor's bucket only; other buckets are reached through
				// joints.
				removeConnectedCells(findBucket(parts, anchorCell, 30), anchorCell);
				int size = joints.size();
				// spread the fill across bucket borders until nothing changes
				int i = 0;
				while (!joints.isEmpty())
				{
					if (isCancelled())
						return Boolean.FALSE;
					Pair<GridPoint, GridPoint> joint = joints.get(i);
					if (!app.getDesign().stitches.containsKey(CrossStitchEditorApplication.getSelectedColor()))
						continue;
					ArrayList<GridPoint> filledCells = app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor());
					if (filledCells.contains(joint.first) && !filledCells.contains(joint.second))
					{
						removeConnectedCells(findBucket(parts, joint.second, 30), joint.second);
						joints.remove(i);
					}
					else if (!filledCells.contains(joint.first) && filledCells.contains(joint.second))
					{
						removeConnectedCells(findBucket(parts, joint.first, 30), joint.first);
						joints.remove(i);
					}
					else
						i++;
					if (i != joints.size())
						continue;
					// A full pass that resolved no joint means the remaining joints link cells
					// outside the filled area, so the loop ends.
					if (joints.size() == size)
						break;
					// some joints were resolved: scan the rest again
					size = joints.size();
					i = 0;
				}
				Log.i("Fill, seconds", String.valueOf(((double)(System.currentTimeMillis() - time)/1000.0)));
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			app.setBusy(false);
			if (result)
			{
				// The filled cells are those now in the selected color that were not there before.
				// They are recorded as one undo page from anchor color to selected color.
				Set<GridPoint> fillStitchCells = new HashSet<>(app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor()));
				fillStitchCells.removeAll(previousCells);
				// store cells affected by operation
				app.pushAction(new PatternPages(CrossStitchEditorApplication.getSelectedColor(), anchorColor, fillStitchCells));
				markDirty();
			}
			dismissProgress();
		}

		/**
		 * Restores cell lists of selected and anchor colors saved before the fill
		 */
		protected final void restoreBackups()
		{
			try
			{
				// A backup onPreExecute could not take stays null, and its list is left as it is.
				if (previousCells != null)
					app.getDesign().stitches.put(CrossStitchEditorApplication.getSelectedColor(), previousCells);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				if (backupCells != null)
					app.getDesign().stitches.put(anchorColor, backupCells);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled()
		{
			// Undoes any partial fill from the background work by restoring both saved lists.
			restoreBackups();
			app.setBusy(false);
			invalidate();
			dismissProgress();
		}

		@Override
		protected void onPreExecute()
		{
			CrossStitchEditorApplication.runGarbageCollection();
			if (context == null)
			{
				Log.e("mContext", "mContext is null!");
				cancel(true);
				return;
			}
			// Both lists must exist. A missing one cancels the task before it is marked busy or
			// shows the dialog.
			try
			{
				// backups of cell lists to undo the fill on cancel
				previousCells = new ArrayList<GridPoint>(app.getDesign().stitches.get(CrossStitchEditorApplication.getSelectedColor()));
				backupCells = new ArrayList<GridPoint>(app.getDesign().stitches.get(anchorColor));
			}
			catch (NullPointerException e)
			{
				e.printStackTrace();
				Log.e("History", "Can't init mHistoryPositions and mBackupPositions!");
				cancel(true);
				return;
			}
			app.setBusy(true);
			// The dialog is cancelable, and cancelling it cancels the task, whose onCancelled puts
			// the backups back.
			progressDialog = ProgressDialog.show(context,
					context.getString(R.string.op_title),
					context.getString(R.string.op_message),
					true,
					true,
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							FloodFillTask.this.cancel(true);
						}
					}
				);
		}
	}
}
