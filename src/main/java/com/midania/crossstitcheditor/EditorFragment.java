package com.midania.crossstitcheditor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class EditorFragment extends Fragment {
	private boolean toolsExpanded = false;
	private float buttonSpacing = 50;

	private int selectedTool = 0;
	private FloatingActionButton toolButton = null;
	private FloatingActionButton[] toolButtons = new FloatingActionButton[10];
	private FloatingActionButton undoButton = null;
	private FloatingActionButton redoButton = null;
	private FloatingActionButton clearButton = null;
	private DesignView designView = null;
	private ViewTreeObserver.OnScrollChangedListener scrollListener = null;

	private void expandTools() {
		toolsExpanded = true;
		int orientation = getResources().getConfiguration().orientation;
		int buttonPos = 0;

		// The selected tool is skipped without using up a slot, so the nine remaining buttons take
		// positions 1 to 9. With a spacing of -50 the last one ends at -450.
		for (int i = 0; i < toolButtons.length; i++) {
			// Don't show the currently selected tool.
			if (i == selectedTool) {
				continue;
			}

			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				toolButtons[i].animate().translationY(buttonSpacing * ++buttonPos);
			} else {
				toolButtons[i].animate().translationX(buttonSpacing * ++buttonPos);
			}
		}

		// Undo, redo and clear fly out on the other axis from the tools, at one, two and three
		// spacings.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			redoButton.animate().translationX(buttonSpacing);
			undoButton.animate().translationX(2 * buttonSpacing);
			clearButton.animate().translationX(3 * buttonSpacing);
		} else {
			redoButton.animate().translationY(buttonSpacing);
			undoButton.animate().translationY(2 * buttonSpacing);
			clearButton.animate().translationY(3 * buttonSpacing);
		}

		// Update the state of the fly-out menus.
		setStitchTypeIcon(StitchTypeFragment.getStitchType());

		ShapeTool savedShape = new ShapeTool();
		savedShape.setShapeType(ShapeOptionsFragment.getSavedDrawShape());
		savedShape.setFillStyle(ShapeOptionsFragment.getSavedFillType());
		setShapeIcon(savedShape);

		setClipboardIcon(CopyPasteFragment.getMode());
	}

	private void collapseTools() {
		toolsExpanded = false;

		// Offsets are only reset when the main tool button sits at translationX 0. Once
		// setActionSwitchVisible has pushed the buttons off to the right, their offsets are left
		// alone so collapsing doesn't bring them back on screen.
		boolean buttonsOnScreen = toolButton.getTranslationX() == 0;
		if (buttonsOnScreen) {
			for (int i = 0; i < toolButtons.length; i++) {
				toolButtons[i].animate().translationY(0);
				toolButtons[i].animate().translationX(0);
			}

			undoButton.animate().translationY(0);
			undoButton.animate().translationX(0);
			redoButton.animate().translationY(0);
			redoButton.animate().translationX(0);
			clearButton.animate().translationY(0);
			clearButton.animate().translationX(0);
		}

		if (selectedTool >= 0 && selectedTool < toolButtons.length) {
			toolButton.setImageDrawable(toolButtons[selectedTool].getDrawable());
			// Don't forget to reset the background color!
			toolButton.setBackgroundTintList(ColorStateList.valueOf(
					getResources().getColor(R.color.colorPrimary)));

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				toolButton.setTooltipText(toolButtons[selectedTool].getTooltipText());
			}

			// Check to see whether we need to recolor the new tool button.
			if (selectedTool >= DesignView.EditTool.PICK_COLOR.ordinal() &&
					selectedTool <= DesignView.EditTool.DRAW_SHAPE.ordinal() ||
					selectedTool == DesignView.EditTool.DRAW_TEXT.ordinal()) {
				// Try to find the current preferred color.
				Integer color = CrossStitchEditorApplication.getSelectedColor();
				// A color of 0 leaves the tool button with the plain drawable copied from the
				// selected entry and the primary tint set above.
				if (color != 0) {
					// Find the original icon.
					Object oldResourceId = toolButtons[selectedTool].getTag();
					// The tag holds the last icon set through setToolIcon, such as a shape or
					// clipboard variant. Without a tag, the plain toolN drawable is looked up by
					// name.
					int toolResource = oldResourceId != null ? (int) oldResourceId :
							getResources().getIdentifier("tool" + selectedTool, "drawable",
									getContext().getPackageName());
					toolButton.setImageResource(getToolIconResource(toolResource, color));

					toolButton.setBackgroundTintList(ColorStateList.valueOf((color == CrossStitchEditorApplication.ERASER) ?
							getResources().getColor(R.color.colorPrimary) : color));
				}
			}
		}

		// Put the tool button back above the others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Raises the main button above the fly-out buttons so they slide out from underneath
			// it (API 21 and up).
			toolButton.setTranslationZ(100);
		}
	}

	/**
	 * Stores the step index as "section_number", which onAttach reads.
	 */
	public static EditorFragment newInstance(int position) {
		EditorFragment f = new EditorFragment();

		Bundle b = new Bundle();
		b.putInt("section_number", position);
		f.setArguments(b);

		return f;
	}

	private void setToolIcon(int tool, int icon) {
		if (tool >= 0 && tool < toolButtons.length && toolButtons[tool] != null) {
			toolButtons[tool].setImageResource(icon);
			// collapseTools reads this tag back to recolor the icon when this tool is selected.
			toolButtons[tool].setTag(icon);

			if (selectedTool == tool) {
				// Update the fab icon too, in case this is the current tool (like clip mode).

				// Check to see whether we need to recolor the tool button.
				// Try to find the current preferred color.
				Integer color = CrossStitchEditorApplication.getSelectedColor();
				int updatedIcon = icon;
				// Only the main tool button is recolored; the entry in the fly-out keeps the
				// uncolored icon.
				if (color != 0) {
					updatedIcon = getToolIconResource(icon, color);
				}

				toolButton.setImageResource(updatedIcon);
			}
		}
	}

	/**
	 * The title comes from the "section_number" argument, so the fragment must be built through
	 * newInstance or getArguments() is null.
	 */
	@Override
	public void onAttach(Activity a) {
		// Set the title for this fragment's step.
		super.onAttach(a);
		((MainActivity) a).setTitleForStep(getArguments().getInt("section_number"));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (toolsExpanded) {
			// Need to redraw the buttons in the new layout.
			collapseTools();
			expandTools();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// We want to use the actions bar!
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem showRecentColorsMenu = menu.findItem(R.id.action_show_recent_colors);
		if (showRecentColorsMenu != null) {
			showRecentColorsMenu.setVisible(true);
			showRecentColorsMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Any failure while finding or toggling the drawer reports the item as not
					// handled instead of crashing.
					try {
						DrawerLayout drawerLayout = getView().findViewById(
								R.id.drawer_layout);

						if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
							drawerLayout.closeDrawer(Gravity.RIGHT);
						} else {
							drawerLayout.openDrawer(Gravity.RIGHT);
						}
					} catch (Exception e) {
						return false;
					}

					return true;
				}
			});
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		// Load the appropriate layout for this view.
		View rootView = inflater.inflate(R.layout.fragment_editor, container, false);
		designView = rootView.findViewById(R.id.design_view_designer);
		final HorizontalScrollView horizontalScroll =
				rootView.findViewById(R.id.horizontalScroll);
		final ScrollView verticalScroll =
				rootView.findViewById(R.id.verticalScroll);

		// Get the total visible screen area.
		int margins = (int) getResources().getDimension(R.dimen.controls_margin) * 2;
		Point screenSize = CrossStitchEditorApplication.getScreenSize();
		int largestDimension = Math.max(screenSize.x - margins, screenSize.y - margins);

		// Hard limit it to the default margin size, and anything beyond that goes off to the side.
		buttonSpacing =
				-Math.min((largestDimension / (toolButtons.length + 2)),
						getResources().getDimension(R.dimen.max_edit_button_space));

		undoButton = rootView.findViewById(R.id.button_undo);
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored until the application reports it is ready.
				if (!CrossStitchEditorApplication.isReady()) {
					return;
				}

				UndoRedoTask task = new UndoRedoTask(getActivity(), UndoRedoAction.UNDO);
				task.execute();
			}
		});

		redoButton = rootView.findViewById(R.id.button_redo);
		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CrossStitchEditorApplication.isReady()) {
					return;
				}

				UndoRedoTask task = new UndoRedoTask(getActivity(), UndoRedoAction.REDO);
				task.execute();
			}
		});

		clearButton = rootView.findViewById(R.id.fab_zoom_reset);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (designView != null) {
					designView.zoomTo(DesignView.DEFAULT_SCALE, null);
				}
			}
		});

		CrossStitchEditorApplication app =
				(CrossStitchEditorApplication) getActivity().getApplicationContext();
		app.setUndoButton(undoButton);
		app.setRedoButton(redoButton);
		app.updateUndoRedoButtons();

		toolButton = rootView.findViewById(R.id.fab);
		for (int i = 0; i < toolButtons.length; i++) {
			// Convenient hack to optimize the fab xml layouts. The fab button id's have the
			// following pattern: toolX_fab, where X = [0-9]. This is the case both in the layout
			// .xml (as listed in the layout .xml file) and the drawable file definitions.
			String tool_id_name = "tool" + i + "_fab";
			int identifier = getResources().getIdentifier((tool_id_name),
					"id", getContext().getPackageName());
			toolButtons[i] = rootView.findViewById(identifier);
			// Every tool button id must follow the toolX_fab pattern for X from 0 up to the array
			// length minus one.
			if (toolButtons[i] == null) {
				CrossStitchEditorApplication.showFatalError(getString(R.string.un_error),
						android.R.drawable.stat_sys_warning);
			}

			// Copies the loop index into a field, since the loop variable itself can't be captured
			// by the listener.
			class ToolClickListener implements View.OnClickListener {
				private final int toolIndex;

				ToolClickListener(int i) {
					toolIndex = i;
				}

				@Override
				public void onClick(View v) {
					// Need to make sure we don't get an NPE here.
					try {
						selectedTool = toolIndex;
						collapseTools();

						if (designView != null) {
							designView.setTool(selectedTool);
						}
					} catch (NullPointerException npe) {
						// Bury.
					}
				}
			}

			toolButtons[i].setOnClickListener(new ToolClickListener(i));
		}

		toolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!toolsExpanded) {
					expandTools();
				} else {
					collapseTools();
				}
			}
		});

		// This is the method that moves the "save position" of the view when it gets scrolled.
		scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
			private int lastScrollX = 0;
			private int lastScrollY = 0;

			@Override
			public void onScrollChanged() {
				int scrollX = horizontalScroll.getScrollX();
				int scrollY = verticalScroll.getScrollY();

				// Both scroll views share this listener. The design view is only updated when
				// either offset actually changed.
				if (lastScrollX != scrollX || lastScrollY != scrollY) {
					lastScrollX = scrollX;
					lastScrollY = scrollY;

					if (designView != null) {
						designView.setScrollPosition(Pair.create(lastScrollX, lastScrollY));
					}
				}
			}
		};

		horizontalScroll.setOnTouchListener(new View.OnTouchListener() {
			private ViewTreeObserver observer;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// When the scroll view gets touched, attach the scrollListener to its observer,
				// replacing the observer if it is no longer alive. Both scroll views share the
				// window's observer, so the listener is removed first to be there only once.
				if (observer == null) {
					observer = horizontalScroll.getViewTreeObserver();
					observer.removeOnScrollChangedListener(scrollListener);
					observer.addOnScrollChangedListener(scrollListener);
				} else if (!observer.isAlive()) {
					observer = horizontalScroll.getViewTreeObserver();
					observer.removeOnScrollChangedListener(scrollListener);
					observer.addOnScrollChangedListener(scrollListener);
				}

				return false;
			}
		});

		verticalScroll.setOnTouchListener(new View.OnTouchListener() {
			private ViewTreeObserver observer;

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// When the scroll view gets touched, attach the scrollListener to its observer,
				// replacing the observer if it is no longer alive. Both scroll views share the
				// window's observer, so the listener is removed first to be there only once.
				if (observer == null) {
					observer = verticalScroll.getViewTreeObserver();
					observer.removeOnScrollChangedListener(scrollListener);
					observer.addOnScrollChangedListener(scrollListener);
				} else if (!observer.isAlive()) {
					observer = verticalScroll.getViewTreeObserver();
					observer.removeOnScrollChangedListener(scrollListener);
					observer.addOnScrollChangedListener(scrollListener);
				}

				return false;
			}
		});

		// Posted with no delay so the saved scroll offsets are applied on a later main-thread
		// pass, after this view has been returned and attached, rather than during inflation.
		designView.postDelayed(new Runnable() {
			@Override
			public void run() {
				horizontalScroll.setScrollX(DesignView.scrollPosition.first);
				verticalScroll.setScrollY(DesignView.scrollPosition.second);

				// This forces the view to re-draw.
				Rect drawArea = new Rect();
				designView.getLocalVisibleRect(drawArea);
				designView.invalidate(drawArea);
			}
		}, 0);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The view has left the window by now, so the listener goes from the window's observer.
		getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
	}

	@Override
	public void onStart() {
		super.onStart();

		SharedPreferences prefs =
				((CrossStitchEditorApplication) getContext()
						.getApplicationContext()).getPreferences();

		// Both switches default to shown when no preference has been stored. Applying the action
		// switch also collapses an open tool menu.
		setActionSwitchVisible(prefs.getBoolean("currentActionSwitch", true));
		setRecentColorsVisible(prefs.getBoolean("recentColorsViewSwitch", true));

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Call this in case menu item visibility has changed.
		activity.invalidateOptionsMenu();

		// Show the tools drawer hint.
		ToolsDrawerFragment drawerFragment =
				(ToolsDrawerFragment) getChildFragmentManager().findFragmentById(R.id.drawer_fragment);
		if (drawerFragment != null) {
			DrawerLayout drawer = getView().findViewById(R.id.drawer_layout);
			drawerFragment.showToolsHint(drawer);
		}
	}

	public void onColorChanged(Integer color) {
		if (selectedTool >= DesignView.EditTool.PICK_COLOR.ordinal() &&
				selectedTool <= DesignView.EditTool.DRAW_SHAPE.ordinal() ||
				selectedTool == DesignView.EditTool.DRAW_TEXT.ordinal()) {
			// Update the fab icon.
			int resourceId;
			// Maps the index to its base drawable and ignores any per-mode tag, which is why the
			// shape icon is re-applied afterwards for DRAW_SHAPE.
			switch (selectedTool) {
				case 0:
					resourceId = R.drawable.tool0;
					break;
				case 1:
					resourceId = R.drawable.tool1;
					break;
				case 2:
					resourceId = R.drawable.tool2;
					break;
				case 3:
					resourceId = R.drawable.tool3;
					break;
				case 4:
					resourceId = R.drawable.tool4;
					break;
				case 5:
					resourceId = R.drawable.tool5;
					break;
				case 6:
					resourceId = R.drawable.tool6;
					break;
				case 7:
					resourceId = R.drawable.tool7;
					break;
				case 8:
					resourceId = R.drawable.tool8;
					break;
				case 9:
					resourceId = R.drawable.tool9;
					break;
				// Should never happen.
				default:
					resourceId = android.R.drawable.stat_sys_warning;
			}
			toolButton.setImageResource(getToolIconResource(resourceId, color));

			// And the background color.
			toolButton.setBackgroundTintList(ColorStateList.valueOf(
					(color == 0 || color == CrossStitchEditorApplication.ERASER) ?
							getResources().getColor(R.color.colorPrimary) :
							color));

			// If we just picked a color, add it to the recently added top spot.
			if (selectedTool == DesignView.EditTool.PICK_COLOR.ordinal()) {
				RecentColorsView recentColorsView =
						getView().getRootView().findViewById(
								R.id.recent_colors_view);
				if (recentColorsView != null) {
					recentColorsView.addColor(color);
				}
			} else if (selectedTool == DesignView.EditTool.DRAW_SHAPE.ordinal()) {
				ShapeTool savedShape = new ShapeTool();
				savedShape.setShapeType(ShapeOptionsFragment.getSavedDrawShape());
				savedShape.setFillStyle(ShapeOptionsFragment.getSavedFillType());
				setShapeIcon(savedShape);
			}
		}
	}

	public void setStitchModeIcon(CompletenessModeDialogFragment.CompletenessMode mode) {
		int icon = mode == CompletenessModeDialogFragment.CompletenessMode.MARK_STITCH ?
				R.drawable.stitch_status : R.drawable.partial_status;
		setToolIcon(7, icon);
	}

	public void setClipboardIcon(CopyPasteFragment.ClipMode clipMode) {
		int icon = R.drawable.tool8;
		switch (clipMode) {
			case COPY:
				icon = R.drawable.copy_icon;
				break;
			case CUT:
				icon = R.drawable.cut_icon;
				break;
			case PASTE:
				icon = R.drawable.paste_icon;
				break;
		}

		setToolIcon(8, icon);
	}

	public void setActionSwitchVisible(boolean visible) {
		// Hiding or showing always leaves the menu collapsed with no vertical offset. Hidden
		// buttons sit one button width plus both margins to the right.
		toolsExpanded = false;

		int margins =
				(int) getResources().getDimension(R.dimen.controls_margin) * 2;
		int extraSpacing = (int) getResources().getDimension(R.dimen.edit_button_size);

		int moveBy = visible ? 0 : margins + extraSpacing;

		// Put the action menu buttons to the right edge of the screen.
		toolButton.animate().translationY(0);
		toolButton.animate().translationX(moveBy);
		for (int i = 0; i < toolButtons.length; i++) {
			toolButtons[i].animate().translationY(0);
			toolButtons[i].animate().translationX(moveBy);
		}

		undoButton.animate().translationY(0);
		undoButton.animate().translationX(moveBy);
		redoButton.animate().translationY(0);
		redoButton.animate().translationX(moveBy);
		clearButton.animate().translationY(0);
		clearButton.animate().translationX(moveBy);
	}

	public void setRecentColorsVisible(boolean visible) {
		RecentColorsView recentColors =
						getView().getRootView().findViewById(R.id.recent_colors_view);
		if (recentColors == null) {
			return;
		}

		int margins =
				(int) getResources().getDimension(R.dimen.controls_margin) * 2;
		int extraSpacing = (int) getResources().getDimension(R.dimen.recent_colors_view_width);

		int moveBy = visible ? 0 : margins + extraSpacing;

		recentColors.animate().translationY(0);
		// Negative, so the recent colors strip hides off the left edge, mirroring the action
		// buttons.
		recentColors.animate().translationX(-moveBy);
	}

	public void setShapeIcon(ShapeTool tool) {
		int iconResource;
		switch (tool.getShapeType()) {
			case RECTANGLE: {
				iconResource = (tool.getFillStyle() == ShapeTool.ShapeFillStyle.BORDER) ?
						R.drawable.rectangle_stroke : R.drawable.rectangle_fill;
				break;
			}
			case ELLIPSE: {
				iconResource = (tool.getFillStyle() == ShapeTool.ShapeFillStyle.BORDER) ?
						R.drawable.ellipse_stroke : R.drawable.ellipse_fill;
				break;
			}
			default: {
				iconResource = R.drawable.tool5;
				break;
			}
		}

		setToolIcon(5, iconResource);
	}

	public void setStitchTypeIcon(GridPoint.StitchType type) {
		StitchTypeFragment.MarkMode mode = StitchTypeFragment.getStitchMode();
		int icon = R.drawable.stitch_fill;
		switch (type) {
			case HalfLeft: {
				icon = (mode == StitchTypeFragment.MarkMode.MARK_STITCH) ?
						R.drawable.backslash_half_stitch : R.drawable.backslash_half_partial;
				break;
			}
			case HalfRight: {
				icon = (mode == StitchTypeFragment.MarkMode.MARK_STITCH) ?
						R.drawable.forwardslash_half_stitch : R.drawable.forwardslash_half_partial;
				break;
			}
			case Cross: {
				icon = (mode == StitchTypeFragment.MarkMode.MARK_STITCH) ?
						R.drawable.cross_stitch : R.drawable.cross_partial;
				break;
			}
		}

		setToolIcon(6, icon);
	}

	/**
	 * Returns a color-matched variant of the given drawable, or the original id when no variant
	 * applies or exists.
	 */
	int getToolIconResource(int original, Integer color) {
		// Find the original icon.
		int resourceId = original;
		int luminance = ColorListAdapter.luminance(color);

		// Check to see if there is a white version of the resource.
		try {
			String resName = getResources().getResourceEntryName(resourceId);
			// Dark colors (luminance below 200) and the eraser switch to the "_bright"
			// variant of the icon's entry name, so tool3 is looked up as tool3_bright.
			if ((color != 0 && luminance < 200) || color == CrossStitchEditorApplication.ERASER) {
				resName += "_bright";
			}

			// Exclude transparent colors in the Pick Color option.
			if (color == CrossStitchEditorApplication.ERASER &&
					(selectedTool == DesignView.EditTool.PICK_COLOR.ordinal() ||
							selectedTool == DesignView.EditTool.DRAW_TEXT.ordinal())) {
				throw new Exception();
			}

			resourceId = getResources().getIdentifier(resName,
					"drawable", getContext().getPackageName());
			// getIdentifier returns 0 when no variant with that name exists in this package, which
			// includes icons that are not app resources.
			if (resourceId == 0) {
				// Restore the original id in case it didn't work for some reason.
				resourceId = original;
			}
		}
		// If this fails, the original icon is kept.
		catch (Exception e) {
		}

		return resourceId;
	}

	/*
	** Undo/Redo threading.
	 */

	private enum UndoRedoAction {
		UNDO,
		REDO
	}

	/**
	 * Runs undo or redo off the main thread behind a non-cancelable progress dialog. The app is
	 * flagged busy before the work and cleared after it.
	 */
	private class UndoRedoTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;
		private ProgressDialog progressDialog;
		private UndoRedoAction action;
		private CrossStitchEditorApplication app;

		public UndoRedoTask(Context c, UndoRedoAction a) {
			super();
			context = c;
			action = a;
			app = (CrossStitchEditorApplication)
					getActivity().getApplicationContext();
		}

		/**
		 * Always reports success, so the design view is marked dirty after every run.
		 */
		protected Boolean doInBackground(Void... p) {
			switch (action) {
				case UNDO:
					app.undo();
					break;
				case REDO:
					app.redo();
					break;
			}

			return true;
		}

		protected void onPostExecute(Boolean result) {
			if (result && designView != null) {
				designView.markDirty();
			}

			app.setBusy(false);
			app.updateUndoRedoButtons();

			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (IllegalArgumentException e) {
				// Sometimes this fails, but it doesn't matter for our purposes.
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Garbage collect.
			CrossStitchEditorApplication.runGarbageCollection();

			// Without a context no dialog is shown and busy is not set, yet onPostExecute still
			// clears busy and refreshes the buttons.
			if (context == null) {
				Log.e("mContext", "mContext is null!");
				return;
			}

			String message = "";
			switch (action) {
				case UNDO:
					message = getString(R.string.un_undoing);
					break;
				case REDO:
					message = getString(R.string.un_redoing);
					break;
			}

			app.setBusy(true);
			progressDialog = ProgressDialog.show(context,
					message,
					context.getString(R.string.un_please_wait),
					true,
					false);
		}
	}

}
