package com.midania.crossstitcheditor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does and drives its screens the way a user does.
 */
final class AppTestSupport {
	private AppTestSupport() {
	}

	static CrossStitchEditorApplication app() {
		return (CrossStitchEditorApplication) RuntimeEnvironment.getApplication();
	}

	static File designRoot() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
				app().getString(R.string.app_folder_name));
	}

	/**
	 * A device with shared storage; background tasks run in line so their results are there when
	 * the main looper is idled.
	 */
	static MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static MainActivity start(Intent intent) {
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		intent.setClass(app(), MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Taps a navigation drawer entry: 0 actions, 1 image settings, 2 editor, 3 colours.
	 */
	static void openScreen(MainActivity activity, int position) {
		ListView list = activity.findViewById(R.id.title_list);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * New design: the image settings screen without a picture, then create.
	 */
	static void createEmptyDesign(MainActivity activity, int width, int height) {
		openScreen(activity, 0);
		click(activity, R.id.NewDesignButton);
		create(activity, width, height);
	}

	/**
	 * Load image: the picture comes back from the chooser, then create with the given size.
	 */
	static void createDesignFromPicture(MainActivity activity, Bitmap picture, int width, int height) throws IOException {
		pickPicture(activity, picture);
		create(activity, width, height);
	}

	/**
	 * 4 × 4: red columns 0-1, blue columns 2-3 above a green bottom row.
	 */
	static Bitmap threeColourPicture() {
		Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		for (int y = 0; y < 4; y++) {
			picture.setPixel(2, y, y == 3 ? Color.GREEN : Color.BLUE);
			picture.setPixel(3, y, y == 3 ? Color.GREEN : Color.BLUE);
		}
		return picture;
	}

	static void pickPicture(MainActivity activity, Bitmap picture) throws IOException {
		File file = File.createTempFile("picture", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		openScreen(activity, 0);
		click(activity, R.id.LoadImageButton);
		ShadowActivity shadow = shadowOf(activity);
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	static void create(MainActivity activity, int width, int height) {
		((EditText) activity.findViewById(R.id.sizeX)).setText(String.valueOf(width));
		((EditText) activity.findViewById(R.id.sizeY)).setText(String.valueOf(height));
		click(activity, R.id.createButton);
	}

	/**
	 * Opens the tool menu and taps the tool's button.
	 */
	static void tool(MainActivity activity, DesignView.EditTool tool) {
		click(activity, R.id.fab);
		click(activity, activity.getResources().getIdentifier("tool" + tool.ordinal() + "_fab", "id", activity.getPackageName()));
	}

	/**
	 * The colour whose list holds the cell, 0 for none.
	 */
	static int colorAt(int x, int y) {
		for (Map.Entry<Integer, ArrayList<GridPoint>> entry : app().getDesign().stitches.entrySet()) {
			if (entry.getValue().contains(Pair.create(x, y))) {
				return entry.getKey();
			}
		}
		return 0;
	}

	/**
	 * Runs a drawer's slide to its end: the host draws no frames, so the frames are run here.
	 */
	static void settle(DrawerLayout drawer) {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			drawer.computeScroll();
		}
		idle();
	}

	static void touch(View view, int action, float x, float y) {
		long time = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Down on one cell, moves over to the other, up there.
	 */
	static void drag(DesignView view, int fromX, int fromY, int toX, int toY) {
		touch(view, MotionEvent.ACTION_DOWN, cellX(view, fromX), cellY(view, fromY));
		touch(view, MotionEvent.ACTION_MOVE, cellX(view, toX), cellY(view, toY));
		touch(view, MotionEvent.ACTION_UP, cellX(view, toX), cellY(view, toY));
		idle();
	}

	static void tap(DesignView view, int x, int y) {
		drag(view, x, y, x, y);
	}

	static float cellX(DesignView view, int cell) {
		return view.getPaddingLeft() + (cell + 0.5f) * DesignView.getSquareSize();
	}

	static float cellY(DesignView view, int cell) {
		return view.getPaddingTop() + (cell + 0.5f) * DesignView.getSquareSize();
	}
}
