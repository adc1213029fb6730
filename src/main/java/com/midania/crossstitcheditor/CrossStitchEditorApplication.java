package com.midania.crossstitcheditor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.io.LittleEndianFileReader;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The application: holds the design, its palette, the undo history and the files of the designs,
 * and shows messages for the screens.
 */
public class CrossStitchEditorApplication extends Application {
	static final int ERASER = 16777216;
	/**
	 * Rough memory a cell takes with its undo copies and bitmaps, for hasEnoughMemory.
	 */
	private static final long BYTES_PER_CELL = 300;
	private static final String ICON_SYMBOLS = "ABCDEFGHKLMNPRSTUVWXYZ0123456789#%&@+=?!";

	private static CrossStitchEditorApplication instance = null;
	private static Context appContext = null;

	// the pattern being made, and the one being edited
	private static int width = 0;
	private static int height = 0;
	private static int maxColors = 8;
	private static Dithering.Algorithm mode = Dithering.Algorithm.None;
	private static Integer selectedColor = 0;
	private static boolean busy = false;
	private static String designName = "";
	private static Uri designUri = Uri.EMPTY;
	private static String rootPath = null;

	private StitchData design = new StitchData();
	private final List<ColorEntry> colors = new ArrayList<>();
	private String fabricName = "";
	private Bitmap thumbnail = null;
	private MainActivity activity = null;

	private final Deque<Node> undoActions = new ArrayDeque<>();
	private final Deque<Node> redoActions = new ArrayDeque<>();
	private FloatingActionButton undoButton = null;
	private FloatingActionButton redoButton = null;
	private int unsavedCount = 0;

	// thread palettes from res/raw/palettes.txt
	private final List<String> paletteNames = new ArrayList<>();
	private final List<List<Integer>> paletteColors = new ArrayList<>();
	private final Map<Integer, String> threadColorNames = new HashMap<>();

	private final List<Bitmap> paletteIcons = new ArrayList<>();
	private final List<Bitmap> brightIcons = new ArrayList<>();
	private Bitmap halfLeftIcon = null;
	private Bitmap halfRightIcon = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = getApplicationContext();
		loadPalettes();
		createIcons();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public MainActivity getActivity() {
		return activity;
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Touches, drawing and undo wait while a long task runs.
	 */
	public static boolean isReady() {
		return !busy;
	}

	public void setBusy(boolean busy) {
		CrossStitchEditorApplication.busy = busy;
	}

	/*
	 * Messages
	 */

	public static void showToast(int gravity, String text) {
		Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public static void showTextDialog(Context context, String title, String text, int icon, boolean withCancel, DialogInterface.OnClickListener okListener) {
		showMessageDialog(context, title, text, icon, withCancel, okListener);
	}

	public static void showMessageDialog(Context context, String title, CharSequence text, int icon, boolean withCancel, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(text)
				.setIcon(icon)
				.setPositiveButton(android.R.string.ok, okListener);
		if (withCancel) {
			builder.setNegativeButton(android.R.string.cancel, null);
		}
		builder.show();
	}

	/**
	 * A dialog over the running activity, or a toast when none is shown yet.
	 */
	public static void showFatalError(String text, int icon) {
		MainActivity activity = instance.activity;
		if (activity != null && !activity.isFinishing()) {
			showMessageDialog(activity, activity.getString(R.string.error_title), text, icon, false, null);
		} else {
			showToast(android.view.Gravity.CENTER, text);
		}
	}

	public static void runGarbageCollection() {
		System.gc();
	}

	/**
	 * An empty language code keeps the device language.
	 */
	public static void applyLocale(Resources resources, String languageCode) {
		if (languageCode == null || languageCode.isEmpty()) {
			return;
		}
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(new Locale(languageCode));
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	/*
	 * Sizes
	 */

	public static Point getScreenSize() {
		DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Whether a pattern of width × height cells fits into the memory still free.
	 */
	public static boolean hasEnoughMemory(int width, int height) {
		Runtime runtime = Runtime.getRuntime();
		long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
		return (long) width * height * BYTES_PER_CELL < free;
	}

	public static int getWidth() {
		return width;
	}

	public static void setWidth(int width) {
		CrossStitchEditorApplication.width = width;
	}

	public static int getHeight() {
		return height;
	}

	public static void setHeight(int height) {
		CrossStitchEditorApplication.height = height;
	}

	/**
	 * The number of colours the pattern is made with.
	 */
	public static int getMaxColors() {
		return maxColors;
	}

	public static void setMaxColors(int colorCount) {
		maxColors = colorCount;
	}

	public static Dithering.Algorithm getMode() {
		return mode;
	}

	public static void setMode(Dithering.Algorithm algorithm) {
		mode = algorithm;
	}

	/**
	 * Stitches per inch of the fabric, from the settings.
	 */
	public static int getFabricCount() {
		try {
			return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(appContext).getString("fabricCount", "14"));
		} catch (NumberFormatException e) {
			return 14;
		}
	}

	/**
	 * The length of a run of cells on the fabric, in centimetres or inches, e.g. 140 cells on 14
	 * count fabric are 10.0 inches or 25.4 cm.
	 */
	public static String toCountUnits(int cells, int fabricCount, UnitSystem units) {
		float inches = (float) cells / fabricCount;
		return String.format("%.1f", units == UnitSystem.IMPERIAL ? inches : inches * 2.54f);
	}

	/*
	 * Selected colour: 0 is none, 16777216 the eraser
	 */

	public static Integer getSelectedColor() {
		return selectedColor;
	}

	public static void setSelectedColor(Integer color) {
		selectedColor = color;
	}

	/*
	 * Design
	 */

	public static String getDesignName() {
		return designName;
	}

	public static Uri getDesignUri() {
		return designUri;
	}

	public static void setDesignUri(Uri uri) {
		designUri = uri;
	}

	public static String getRootPath() {
		return rootPath;
	}

	public static void setRootPath(String path) {
		rootPath = path;
	}

	public StitchData getDesign() {
		return design;
	}

	public void setDesign(StitchData data) {
		design = data;
	}

	public String getDesignSummary() {
		return getString(R.string.design_summary, width, height, colors.size());
	}

	/**
	 * Makes data the design, with one palette entry per colour of colorIds (names null: the thread
	 * palette names). Every cell must be in one list of data; cells without a stitch are in the
	 * eraser list.
	 */
	void setNewDesign(StitchData data, int width, int height, List<Integer> colorIds, List<String> names, String fabric, String name) {
		synchronized (this) {
			CrossStitchEditorApplication.width = width;
			CrossStitchEditorApplication.height = height;
			colors.clear();
			for (int i = 0; i < colorIds.size(); i++) {
				Integer color = colorIds.get(i);
				String colorName = names != null ? names.get(i) : getColorName(color);
				colors.add(new ColorEntry(color, colorName, i < paletteIcons.size() ? i : -1));
			}
			if (!data.isEmpty()) {
				addLists(data, colorIds);
			}
			data.edited = false;
			design = data;
			fabricName = fabric;
			designName = name;
			thumbnail = null;
			undoActions.clear();
			redoActions.clear();
			unsavedCount = 0;
		}
		refreshColorCounts();
	}

	/**
	 * Each palette colour and the eraser get a stitch list and a back stitch list.
	 */
	private static void addLists(StitchData data, List<Integer> colorIds) {
		List<Integer> keys = new ArrayList<>(colorIds);
		keys.add(ERASER);
		for (Integer color : keys) {
			if (!data.stitches.containsKey(color)) {
				data.stitches.put(color, new ArrayList<GridPoint>());
			}
			if (!data.backStitches.containsKey(color)) {
				data.backStitches.put(color, new ArrayList<LineSegment>());
			}
		}
	}

	/*
	 * Palette
	 */

	public List<ColorEntry> getColors() {
		return colors;
	}

	/**
	 * The palette colours in palette order, as a new list the caller may change.
	 */
	public List<Integer> getColorIds() {
		List<Integer> ids = new ArrayList<>();
		for (ColorEntry entry : colors) {
			ids.add(entry.getColor());
		}
		return ids;
	}

	/**
	 * How many colours can have a symbol of their own.
	 */
	public int getColorCount() {
		return paletteIcons.size();
	}

	public String getFabricName() {
		return fabricName;
	}

	public String getColorName(Integer color) {
		ColorEntry entry = findEntry(color);
		if (entry != null) {
			return entry.getName();
		}
		String name = threadColorNames.get(color);
		return name != null ? name : String.format("#%06X", color & 0xFFFFFF);
	}

	private ColorEntry findEntry(Integer color) {
		for (ColorEntry entry : colors) {
			if (entry.getColor().equals(color)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Colours already in the palette are skipped; each new one gets the first free symbol.
	 */
	public void addColors(List<Integer> newColors) {
		for (Integer color : newColors) {
			if (findEntry(color) != null || color == ERASER) {
				continue;
			}
			List<Integer> usedIcons = new ArrayList<>();
			for (ColorEntry entry : colors) {
				usedIcons.add(entry.getIconIndex());
			}
			int icon = 0;
			while (usedIcons.contains(icon)) {
				icon++;
			}
			colors.add(new ColorEntry(color, getColorName(color), icon < paletteIcons.size() ? icon : -1));
		}
		addLists(design, getColorIds());
		refreshColorCounts();
		DesignView.initPaints(this);
	}

	/**
	 * The colour's stitches become empty cells and its back stitches go.
	 */
	public void removeColor(Integer color) {
		ColorEntry entry = findEntry(color);
		if (entry == null) {
			return;
		}
		synchronized (design) {
			colors.remove(entry);
			List<GridPoint> cells = design.stitches.remove(color);
			if (cells != null) {
				for (GridPoint cell : cells) {
					cell.highlighted = false;
					cell.type = GridPoint.StitchType.Cross;
				}
				design.stitches.get(ERASER).addAll(cells);
			}
			design.backStitches.remove(color);
		}
		if (color.equals(selectedColor)) {
			selectedColor = 0;
		}
		RecentColorsView.removeColor(color);
		refreshColorCounts();
		DesignView.initPaints(this);
	}

	/**
	 * The colours of the chosen thread palette that the design does not use yet.
	 */
	public static Collection<Integer> getUnusedColors() {
		List<Integer> unused = new ArrayList<>(instance.getPaletteColors());
		unused.removeAll(instance.getColorIds());
		return unused;
	}

	public boolean hasVisibleColor() {
		for (ColorEntry entry : colors) {
			if (entry.isSelected()) {
				return true;
			}
		}
		return false;
	}

	public boolean isColorVisible(Integer color) {
		ColorEntry entry = findEntry(color);
		return entry == null || entry.isSelected();
	}

	/**
	 * Counts the stitches of each colour and hands the colours, most used first, to the recent
	 * colours bar.
	 */
	public void refreshColorCounts() {
		List<PaletteColor> used = new ArrayList<>();
		for (ColorEntry entry : colors) {
			List<GridPoint> cells = design.stitches.get(entry.getColor());
			entry.setCount(cells == null ? 0 : cells.size());
			used.add(new PaletteColor(entry.getColor(), entry.getCount()));
		}
		RecentColorsView.updateRecentColors(used);
	}

	/**
	 * The thread palette chosen on the image screen.
	 */
	List<Integer> getPaletteColors() {
		return paletteColors.isEmpty() ? new ArrayList<Integer>() : paletteColors.get(getPaletteIndex());
	}

	String getPaletteName() {
		return paletteNames.isEmpty() ? "" : paletteNames.get(getPaletteIndex());
	}

	private int getPaletteIndex() {
		int index = getPreferences().getInt("colorPalette", 0);
		return (index >= 0 && index < paletteColors.size()) ? index : 0;
	}

	/**
	 * Reads res/raw/palettes.txt: "# name" starts a palette, "RRGGBB name" adds a colour.
	 */
	private void loadPalettes() {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.palettes), "UTF-8"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("#")) {
					paletteNames.add(line.substring(1).trim());
					paletteColors.add(new ArrayList<Integer>());
				} else if (line.length() > 7 && !paletteColors.isEmpty()) {
					Integer color = 0xFF000000 | Integer.parseInt(line.substring(0, 6), 16);
					paletteColors.get(paletteColors.size() - 1).add(color);
					if (!threadColorNames.containsKey(color)) {
						threadColorNames.put(color, line.substring(7).trim());
					}
				}
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Symbols drawn on the cells
	 */

	private void createIcons() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(26);
		paint.setFakeBoldText(true);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < ICON_SYMBOLS.length(); i++) {
			String symbol = ICON_SYMBOLS.substring(i, i + 1);
			paint.setColor(Color.BLACK);
			paletteIcons.add(drawSymbol(symbol, paint));
			paint.setColor(Color.WHITE);
			brightIcons.add(drawSymbol(symbol, paint));
		}
		paint.setStrokeWidth(4);
		paint.setColor(0x80000000);
		halfLeftIcon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		new Canvas(halfLeftIcon).drawLine(0, 0, 32, 32, paint);
		halfRightIcon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		new Canvas(halfRightIcon).drawLine(0, 32, 32, 0, paint);
	}

	private static Bitmap drawSymbol(String symbol, Paint paint) {
		Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawText(symbol, 16, 25, paint);
		return bitmap;
	}

	public List<Bitmap> getPaletteIcons() {
		return paletteIcons;
	}

	/**
	 * The colour's symbol, white on colours darker than the brightness threshold when colours are
	 * shown, or null when it has none.
	 */
	public Bitmap getColorBitmap(Integer color, Boolean colorsVisible) {
		ColorEntry entry = findEntry(color);
		if (entry == null || entry.getIconIndex() < 0 || entry.getIconIndex() >= paletteIcons.size()) {
			return null;
		}
		boolean bright = colorsVisible && ColorListAdapter.luminance(color) < SettingsActivity.getBrightnessThreshold();
		return (bright ? brightIcons : paletteIcons).get(entry.getIconIndex());
	}

	public void setColorBitmap(int position, Bitmap icon) {
		colors.get(position).setIconIndex(paletteIcons.indexOf(icon));
	}

	public Bitmap getHalfIcon(GridPoint.StitchType type) {
		switch (type) {
			case HalfLeft:
				return halfLeftIcon;
			case HalfRight:
				return halfRightIcon;
			default:
				return null;
		}
	}

	/*
	 * Undo and redo
	 */

	public void setUndoButton(FloatingActionButton button) {
		undoButton = button;
	}

	public void setRedoButton(FloatingActionButton button) {
		redoButton = button;
	}

	public void updateUndoRedoButtons() {
		if (undoButton != null) {
			undoButton.setEnabled(!undoActions.isEmpty());
		}
		if (redoButton != null) {
			redoButton.setEnabled(!redoActions.isEmpty());
		}
	}

	/**
	 * Records a change. After as many changes as the unsavedActions setting says (0: never), the
	 * design is kept in the "current" folder.
	 */
	public void pushAction(Node action) {
		synchronized (this) {
			undoActions.push(action);
			redoActions.clear();
			design.edited = true;
		}
		updateUndoRedoButtons();
		int limit;
		try {
			limit = Integer.parseInt(getPreferences().getString("unsavedActions", "5"));
		} catch (NumberFormatException e) {
			limit = 0;
		}
		if (limit > 0 && ++unsavedCount >= limit) {
			unsavedCount = 0;
			saveDesignAsCurrent();
		}
	}

	public synchronized void undo() {
		if (!undoActions.isEmpty()) {
			Node action = undoActions.pop();
			apply(action, true);
			redoActions.push(action);
		}
	}

	public synchronized void redo() {
		if (!redoActions.isEmpty()) {
			Node action = redoActions.pop();
			apply(action, false);
			undoActions.push(action);
		}
	}

	/**
	 * Puts back the state before the change (undo) or after it (redo).
	 */
	private void apply(Node action, boolean undo) {
		if (action instanceof PatternPages) {
			List<PatternPages.PageEntry> pages = new ArrayList<>(((PatternPages) action).getPages());
			if (undo) {
				Collections.reverse(pages);
			}
			// cells go back from toColor to fromColor on undo
			for (PatternPages.PageEntry page : pages) {
				moveCells(page.getStitches(), undo ? page.toColor : page.fromColor, undo ? page.fromColor : page.toColor);
			}
		} else if (action instanceof StitchPlan) {
			List<StitchSegment> groups = new ArrayList<>(((StitchPlan) action).getGroups());
			if (undo) {
				Collections.reverse(groups);
			}
			for (StitchSegment segment : groups) {
				applyStates(segment.color, undo ? segment.getBeforeStitches() : segment.getAfterStitches(), true);
			}
		} else if (action instanceof StitchSegment) {
			StitchSegment segment = (StitchSegment) action;
			applyStates(segment.color, undo ? segment.getBeforeStitches() : segment.getAfterStitches(), true);
		} else if (action instanceof DocumentState) {
			DocumentState state = (DocumentState) action;
			StitchData restored = new StitchData(undo ? state.getBefore() : state.getAfter());
			restored.edited = true;
			design = restored;
			if (state.getColors() != null) {
				if (undo) {
					// only colours the change brought in: those the restored design has no list for
					for (Integer color : state.getColors()) {
						if (!restored.stitches.containsKey(color)) {
							colors.remove(findEntry(color));
						}
					}
				} else {
					addColors(state.getColors());
				}
			}
			// colours added after the snapshot keep their lists
			addLists(design, getColorIds());
		} else if (action instanceof ColorChange) {
			ColorChange change = (ColorChange) action;
			boolean add = (change.getType() == ColorChange.ChangeType.ADD) != undo;
			List<LineSegment> lines = design.backStitches.get(change.getColor());
			if (lines != null) {
				if (add) {
					lines.add(change.getLine());
				} else if (!lines.remove(change.getLine())) {
					String line = change.getLine().toSerializedString(0);
					for (LineSegment segment : lines) {
						if (segment.toSerializedString(0).equals(line)) {
							lines.remove(segment);
							break;
						}
					}
				}
			}
		} else if (action instanceof CompletenessCommand) {
			CompletenessCommand command = (CompletenessCommand) action;
			for (Map.Entry<Integer, ArrayList<GridPoint>> entry : (undo ? command.before : command.after).entrySet()) {
				applyStates(entry.getKey(), entry.getValue(), false);
			}
		}
		refreshColorCounts();
	}

	private void moveCells(List<GridPoint> cells, Integer from, Integer to) {
		List<GridPoint> source = design.stitches.get(from);
		if (source == null) {
			return;
		}
		if (!design.stitches.containsKey(to)) {
			design.stitches.put(to, new ArrayList<GridPoint>());
		}
		List<GridPoint> target = design.stitches.get(to);
		for (GridPoint cell : cells) {
			int index = source.indexOf(cell);
			if (index != -1) {
				target.add(source.remove(index));
			}
		}
	}

	/**
	 * Gives the cells of the colour the completeness, and with withType the type, of the states.
	 */
	private void applyStates(Integer color, List<GridPoint> states, boolean withType) {
		List<GridPoint> cells = design.stitches.get(color);
		if (cells == null) {
			return;
		}
		for (GridPoint state : states) {
			int index = cells.indexOf(state);
			if (index != -1) {
				cells.get(index).highlighted = state.highlighted;
				if (withType) {
					cells.get(index).type = state.type;
				}
			}
		}
	}

	/*
	 * Design files: <root>/<name>/<name>.cst.bmp and its preview.jpeg
	 */

	public static String getDesignFilePath(String name) {
		return rootPath + File.separator + name + File.separator + name + ".cst.bmp";
	}

	public static String getPreviewPath(String name) {
		return rootPath + File.separator + name + File.separator + "preview.jpeg";
	}

	public void setThumbnail(Bitmap bitmap) {
		thumbnail = bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * Writes the design under the name of the folder the path is in. Returns 0 when saved, 2 when
	 * the folder is missing, 1 on another write error and 3 when only the preview failed.
	 */
	public int saveDesign(String path) {
		int code = writeDesignFile(path);
		if (code == 0 || code == 3) {
			designName = new File(path).getParentFile().getName();
			design.edited = false;
		}
		return code;
	}

	/**
	 * Keeps the design in the "current" folder, the one restored after an abnormal end.
	 */
	public void saveDesignAsCurrent() {
		if (rootPath != null) {
			new File(rootPath, "current").mkdirs();
			writeDesignFile(getDesignFilePath("current"));
		}
	}

	/**
	 * Lines: width height; fabric; colour count; per colour "argb icon visible name"; cell count;
	 * per cell "x y colour-index type completed" (index -1: no stitch); line count; per back
	 * stitch its serialized form with the colour index.
	 */
	private synchronized int writeDesignFile(String path) {
		List<Integer> ids = getColorIds();
		try (PrintWriter out = new PrintWriter(new FileWriter(path))) {
			out.println(width + " " + height);
			out.println(fabricName);
			out.println(colors.size());
			for (ColorEntry entry : colors) {
				out.println(entry.getColor() + " " + entry.getIconIndex() + " " + (entry.isSelected() ? 1 : 0) + " " + entry.getName());
			}
			int count = 0;
			for (List<GridPoint> cells : design.stitches.values()) {
				count += cells.size();
			}
			out.println(count);
			for (Map.Entry<Integer, ArrayList<GridPoint>> entry : design.stitches.entrySet()) {
				int index = ids.indexOf(entry.getKey());
				for (GridPoint cell : entry.getValue()) {
					out.println(cell.first + " " + cell.second + " " + index + " " + cell.type.ordinal() + " " + (cell.highlighted ? 1 : 0));
				}
			}
			StringBuilder lines = new StringBuilder();
			count = 0;
			for (Map.Entry<Integer, ArrayList<LineSegment>> entry : design.backStitches.entrySet()) {
				for (LineSegment line : entry.getValue()) {
					lines.append(line.toSerializedString(ids.indexOf(entry.getKey())));
					count++;
				}
			}
			out.println(count);
			out.print(lines);
			if (out.checkError()) {
				return 1;
			}
		} catch (FileNotFoundException e) {
			return 2;
		} catch (IOException e) {
			return 1;
		}
		Bitmap preview = (thumbnail != null && thumbnail.getWidth() == width && thumbnail.getHeight() == height) ? thumbnail : renderDesign(1);
		try (FileOutputStream out = new FileOutputStream(new File(path).getParent() + File.separator + "preview.jpeg")) {
			Bitmap.createScaledBitmap(preview, width * 4, height * 4, false).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			return 3;
		}
		return 0;
	}

	/**
	 * Opens a design written by saveDesign; a file that cannot be read leaves an empty design.
	 */
	public void loadDesignFile(String path) {
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String[] size = in.readLine().split(" ");
			int w = Integer.parseInt(size[0]);
			int h = Integer.parseInt(size[1]);
			String fabric = in.readLine();
			int colorCount = Integer.parseInt(in.readLine());
			List<Integer> ids = new ArrayList<>();
			List<String> names = new ArrayList<>();
			List<String[]> states = new ArrayList<>();
			for (int i = 0; i < colorCount; i++) {
				String[] parts = in.readLine().split(" ", 4);
				ids.add(Integer.parseInt(parts[0]));
				names.add(parts.length > 3 ? parts[3] : "");
				states.add(parts);
			}
			Map<Integer, ArrayList<GridPoint>> stitches = new HashMap<>();
			stitches.put(ERASER, new ArrayList<GridPoint>());
			for (Integer color : ids) {
				stitches.put(color, new ArrayList<GridPoint>());
			}
			int count = Integer.parseInt(in.readLine());
			for (int i = 0; i < count; i++) {
				String[] parts = in.readLine().split(" ");
				GridPoint cell = new GridPoint(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
				int index = Integer.parseInt(parts[2]);
				cell.type = GridPoint.StitchType.values()[Integer.parseInt(parts[3])];
				cell.highlighted = parts[4].equals("1");
				stitches.get(index < 0 ? ERASER : ids.get(index)).add(cell);
			}
			StitchData data = new StitchData(stitches);
			count = Integer.parseInt(in.readLine());
			for (int i = 0; i < count; i++) {
				String[] parts = in.readLine().split(" ");
				LineSegment line = new LineSegment(new Point(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])),
						new Point(Integer.parseInt(parts[2]), Integer.parseInt(parts[3])), Float.parseFloat(parts[5]));
				data.backStitches.get(ids.get(Integer.parseInt(parts[4]))).add(line);
			}
			setNewDesign(data, w, h, ids, names, fabric, new File(path).getParentFile().getName());
			for (int i = 0; i < colorCount; i++) {
				colors.get(i).setIconIndex(Integer.parseInt(states.get(i)[1]));
				colors.get(i).setSelected(states.get(i)[2].equals("1"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			setNewDesign(new StitchData(), 0, 0, new ArrayList<Integer>(), null, "", "");
		}
	}

	// .xsd pattern files: signature at offset 0
	private static final int XSD_SIGNATURE = 0x0510;

	/**
	 * Imports a .xsd pattern file as the design. A file that cannot be read up to its stitch cells
	 * leaves an empty design; one that ends later keeps what was read.
	 */
	public void loadDesign(String path) {
		try (LittleEndianFileReader in = new LittleEndianFileReader(path, "r")) {
			if (in.readLittleEndianShort() != XSD_SIGNATURE) {
				throw new IOException("Not a pattern file");
			}
			in.seek(0x2E5);
			int w = in.readLittleEndianShort();
			int h = in.readLittleEndianShort();
			if (w == 0 || h == 0) {
				throw new IOException("Bad pattern size " + w + "x" + h);
			}
			long smallCount = in.readLittleEndianInt();
			int jointCount = in.readLittleEndianShort();
			in.skipBytes(2 + 2 + 6); // stitches per inch across and down, 6 bytes
			int paletteSize = in.readLittleEndianShort();

			int[] xsdColors = new int[paletteSize];
			String[] xsdNames = new String[paletteSize];
			for (int i = 0; i < paletteSize; i++) {
				in.skipBytes(2 + 1); // 2 bytes, brand
				String number = in.readFixedString(11).trim();
				String name = in.readFixedString(41).trim();
				xsdNames[i] = (number + " " + name).trim();
				xsdColors[i] = in.readThreeBytes();
				// 1, blend count, blends, blend strands, bead flag, bead size, 2
				in.skipBytes(1 + 2 + 4 * 12 + 4 + 4 + 4 + 2);
			}

			// Sections between the palette and the stitch cells; only the fabric name is kept
			in.skipBytes(paletteSize * 2);
			for (int i = 0; i < paletteSize * 9; i++) {
				in.skipBytes(in.readLittleEndianShort());
			}
			in.skipBytes(paletteSize * 16 + 240 * 117 + paletteSize * 12 + 380 + 56);
			String fabric = in.readFixedString(41).trim();
			in.skipBytes(3 + 65);
			in.skipBytes(41 + 41 + 41 + 201 + 2049 + 6 + 41 + 206); // pattern info
			in.skipBytes(52 + 30 + 16414 + 512);

			int[] cells = readXsdCells(in, w * h);

			// Small stitches by record index; only half stitches are kept. Record indices have
			// 15 bits, so later records are read but not stored.
			int stored = (int) Math.min(smallCount, 0x8000);
			GridPoint.StitchType[] smallTypes = new GridPoint.StitchType[stored];
			int[] smallIndices = new int[stored];
			boolean[] used = new boolean[paletteSize];
			Map<Integer, ArrayList<LineSegment>> lines = new HashMap<>();
			try {
				byte[] record = new byte[10];
				for (long i = 0; i < smallCount; i++) {
					in.readFully(record);
					if (i >= stored) {
						continue;
					}
					int flags = record[0] & 0xFF;
					if ((flags & 1) != 0) {
						// a "\" with a "/" is a cross of the "\" colour
						smallTypes[(int) i] = (flags & 2) != 0 ? GridPoint.StitchType.Cross : GridPoint.StitchType.HalfLeft;
						smallIndices[(int) i] = record[2] & 0xFF;
					} else if ((flags & 2) != 0) {
						smallTypes[(int) i] = GridPoint.StitchType.HalfRight;
						smallIndices[(int) i] = record[3] & 0xFF;
					}
				}
				readXsdJoints(in, jointCount, xsdColors, used, lines);
			} catch (EOFException e) {
				// The file ends early: keep what was read
			}

			Map<Integer, ArrayList<GridPoint>> stitches = new HashMap<>();
			stitches.put(ERASER, new ArrayList<GridPoint>());
			for (int i = 0; i < cells.length; i++) {
				int value = cells[i];
				int kind = value >>> 24;
				int index = -1;
				GridPoint cell = new GridPoint(i % w, i / w);
				if (kind == 0) {
					index = (value >> 16) & 0xFF;
				} else if (kind != 15) {
					int record = (value >> 16) & 0x7FFF;
					if (record < stored && smallTypes[record] != null) {
						index = smallIndices[record];
						cell.type = smallTypes[record];
					}
				}
				if (index < 0 || index >= paletteSize) {
					cell.type = GridPoint.StitchType.Cross;
					stitches.get(ERASER).add(cell);
					continue;
				}
				used[index] = true;
				ArrayList<GridPoint> list = stitches.get(xsdColors[index]);
				if (list == null) {
					list = new ArrayList<>();
					stitches.put(xsdColors[index], list);
				}
				list.add(cell);
			}
			StitchData data = new StitchData(stitches);
			data.backStitches.putAll(lines);

			// The used colours in file order; a colour listed twice keeps its first name
			List<Integer> colorIds = new ArrayList<>();
			List<String> names = new ArrayList<>();
			for (int i = 0; i < paletteSize; i++) {
				if (used[i] && !colorIds.contains(xsdColors[i])) {
					colorIds.add(xsdColors[i]);
					names.add(xsdNames[i]);
				}
			}
			setNewDesign(data, w, h, colorIds, names, fabric, "current");
		} catch (Exception e) {
			e.printStackTrace();
			setNewDesign(new StitchData(), 0, 0, new ArrayList<Integer>(), null, "", "");
			return;
		}
		saveDesignAsCurrent();
	}

	/**
	 * The count cell values, row by row. The words come in blocks, each word XORed with a key
	 * that changes after every word; a word with bit 30 set repeats the word after it.
	 */
	private static int[] readXsdCells(LittleEndianFileReader in, int count) throws IOException {
		int[] r = new int[4];
		for (int i = 0; i < 4; i++) {
			r[i] = (int) in.readLittleEndianInt();
		}
		int key = r[0] << 8;
		key = (key | ((r[1] >> 8) & 0xFF)) << 8;
		key = (key | ((r[2] >> 16) & 0xFF)) << 8;
		key |= r[3] & 0xFF;
		int[] amounts = new int[16];
		for (int i = 0; i < 16; i++) {
			amounts[i] = (r[i / 4] >>> (i % 4)) & 31;
		}
		int mask = r[0];
		int step = 0;

		int[] cells = new int[count];
		int filled = 0;
		int repeat = -1; // count of a repeat marker waiting for its value, or -1
		while (filled < count) {
			long length = in.readLittleEndianInt();
			if (length * 4 > in.length() - in.getFilePointer()) {
				throw new EOFException();
			}
			byte[] block = new byte[(int) (length * 4)];
			in.readFully(block);
			ByteBuffer words = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
			while (words.hasRemaining()) {
				int word = words.getInt() ^ key ^ mask;
				key = Integer.rotateLeft(key, amounts[step]);
				mask += r[1];
				step = (step + 1) % 16;
				if (repeat >= 0) {
					for (; repeat > 0 && filled < count; repeat--) {
						cells[filled++] = word;
					}
					repeat = -1;
				} else if ((word & 0x40000000) != 0) {
					repeat = (word & 0x3FFFFFFF) >> 16;
				} else if (filled < count) {
					cells[filled++] = word;
				}
			}
		}
		return cells;
	}

	/**
	 * Skips the back stitch models, then reads the pattern's own joints into lines by colour.
	 */
	private static void readXsdJoints(LittleEndianFileReader in, int jointCount, int[] xsdColors, boolean[] used,
			Map<Integer, ArrayList<LineSegment>> lines) throws IOException {
		in.skipBytes(2);
		int models = in.readLittleEndianShort();
		for (int m = 0; m < models; m++) {
			if (in.readLittleEndianShort() != 4) {
				continue;
			}
			in.skipBytes(2);
			if (!in.readFixedString(4).equals("sps1")) {
				continue;
			}
			in.skipBytes(514);
			for (int k = 0; k < 3; k++) {
				in.skipBytes(10);
				if (in.readLittleEndianShort() != XSD_SIGNATURE) {
					break;
				}
				int count = in.readLittleEndianShort();
				for (int i = 0; i < count; i++) {
					if (!readXsdJoint(in, null, null, null)) {
						return;
					}
				}
			}
		}
		for (int i = 0; i < jointCount; i++) {
			if (!readXsdJoint(in, xsdColors, used, lines)) {
				return;
			}
		}
	}

	/**
	 * Reads one joint; back and straight stitches are added to lines unless lines is null.
	 * Returns false for an unknown kind, whose size is not known.
	 */
	private static boolean readXsdJoint(LittleEndianFileReader in, int[] xsdColors, boolean[] used,
			Map<Integer, ArrayList<LineSegment>> lines) throws IOException {
		switch (in.readLittleEndianShort()) {
			case 1: // knot
				in.skipBytes(2 + 4 + 4 + 2);
				return true;
			case 2: // back stitch
			case 5: // straight stitch
				in.skipBytes(2);
				int x1 = in.readLittleEndianShort();
				int y1 = in.readLittleEndianShort();
				int x2 = in.readLittleEndianShort();
				int y2 = in.readLittleEndianShort();
				int index = in.readUnsignedByte();
				in.skipBytes(1);
				if (lines != null && index < xsdColors.length) {
					// Joint coordinates are half cells already, as LineSegment stores them
					ArrayList<LineSegment> list = lines.get(xsdColors[index]);
					if (list == null) {
						list = new ArrayList<>();
						lines.put(xsdColors[index], list);
					}
					list.add(new LineSegment(new Point(x1, y1), new Point(x2, y2), 0.2f));
					used[index] = true;
				}
				return true;
			case 3: // curve
				in.skipBytes(3);
				in.skipBytes(in.readLittleEndianShort() * 4);
				return true;
			case 4: // special
				in.skipBytes(23);
				return true;
			case 6: // bead
				in.skipBytes(2 + 4 + 2 + 2);
				return true;
			default:
				return false;
		}
	}

	/**
	 * The size and colour count written in a design file, or "" when it cannot be read.
	 */
	public static String summarizeDesignFile(String path) {
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			String[] size = in.readLine().split(" ");
			in.readLine();
			int colorCount = Integer.parseInt(in.readLine());
			return appContext.getString(R.string.design_summary, Integer.parseInt(size[0]), Integer.parseInt(size[1]), colorCount);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Path of an exported picture, looked up in the design's folder first, or null.
	 */
	public static String findFileByName(String name) {
		if (rootPath == null || name == null) {
			return null;
		}
		File file = new File(rootPath + File.separator + designName, name);
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		File[] folders = new File(rootPath).listFiles();
		if (folders != null) {
			for (File folder : folders) {
				file = new File(folder, name);
				if (file.exists()) {
					return file.getAbsolutePath();
				}
			}
		}
		return null;
	}

	/**
	 * The file under a persisted document tree of the designs folder (Android 11 and later), or
	 * null.
	 */
	public static DocumentFile findDocumentFile(String path) {
		if (rootPath == null || !path.startsWith(rootPath)) {
			return null;
		}
		String[] parts = path.substring(rootPath.length()).split(File.separator);
		for (UriPermission permission : appContext.getContentResolver().getPersistedUriPermissions()) {
			DocumentFile file = DocumentFile.fromTreeUri(appContext, permission.getUri());
			for (String part : parts) {
				if (file != null && !part.isEmpty()) {
					file = file.findFile(part);
				}
			}
			if (file != null) {
				return file;
			}
		}
		return null;
	}

	/**
	 * The design with cellSize pixels a cell: colours, half stitches and back stitches.
	 */
	private Bitmap renderDesign(int cellSize) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width * cellSize), Math.max(1, height * cellSize), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		for (ColorEntry entry : colors) {
			List<GridPoint> cells = design.stitches.get(entry.getColor());
			if (cells == null) {
				continue;
			}
			paint.setColor(entry.getColor());
			for (GridPoint cell : cells) {
				Rect rect = new Rect(cell.first * cellSize, cell.second * cellSize, (cell.first + 1) * cellSize, (cell.second + 1) * cellSize);
				canvas.drawRect(rect, paint);
				if (cellSize > 1 && getHalfIcon(cell.type) != null) {
					canvas.drawBitmap(getHalfIcon(cell.type), null, rect, null);
				}
			}
		}
		Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		for (Map.Entry<Integer, ArrayList<LineSegment>> entry : design.backStitches.entrySet()) {
			linePaint.setColor(entry.getKey());
			for (LineSegment line : entry.getValue()) {
				linePaint.setStrokeWidth(Math.max(1, line.getStrokeWidth() * cellSize));
				PointF start = line.getStart();
				PointF end = line.getEnd();
				canvas.drawLine(start.x * cellSize, start.y * cellSize, end.x * cellSize, end.y * cellSize, linePaint);
			}
		}
		return bitmap;
	}

	/**
	 * Writes <name>-preview.png, <name>-palette.png and the chart <name>-pattern.png into the
	 * design's folder.
	 */
	public void saveDesignImages() throws FileNotFoundException {
		String folder = rootPath + File.separator + designName + File.separator + designName;
		writePng(renderDesign(8), folder + "-preview.png");

		int rowHeight = 40;
		Bitmap palette = Bitmap.createBitmap(480, Math.max(1, colors.size()) * rowHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(palette);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(20);
		refreshColorCounts();
		for (int i = 0; i < colors.size(); i++) {
			ColorEntry entry = colors.get(i);
			Rect swatch = new Rect(4, i * rowHeight + 4, rowHeight - 4, (i + 1) * rowHeight - 4);
			paint.setColor(entry.getColor());
			canvas.drawRect(swatch, paint);
			Bitmap icon = getColorBitmap(entry.getColor(), true);
			if (icon != null) {
				canvas.drawBitmap(icon, null, swatch, null);
			}
			paint.setColor(Color.BLACK);
			canvas.drawText(entry.getName() + " (" + entry.getCount() + ")", rowHeight + 8, (i + 1) * rowHeight - 12, paint);
		}
		writePng(palette, folder + "-palette.png");

		int cell = 24;
		int margin = cell + 3;
		Bitmap chart = Bitmap.createBitmap(width * cell + 2 * margin, height * cell + 2 * margin, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(chart);
		canvas.drawColor(Color.WHITE);
		for (ColorEntry entry : colors) {
			List<GridPoint> cells = design.stitches.get(entry.getColor());
			Bitmap icon = getColorBitmap(entry.getColor(), false);
			if (cells == null || icon == null) {
				continue;
			}
			for (GridPoint p : cells) {
				canvas.drawBitmap(icon, null, new Rect(margin + p.first * cell, margin + p.second * cell, margin + (p.first + 1) * cell, margin + (p.second + 1) * cell), null);
			}
		}
		DesignView.drawGridLines(canvas, Color.BLACK, width, height, Pair.create(0, 0), cell, margin, margin, margin, margin);
		writePng(chart, folder + "-pattern.png");
	}

	private static void writePng(Bitmap bitmap, String path) throws FileNotFoundException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
