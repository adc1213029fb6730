/*
 * Starts MainActivity the way the launcher does and writes what is on screen to PNG files.
 * Robolectric runs with native graphics here, so drawing produces real pixels. start mounts
 * storage, builds the activity through its full setup, runs the main looper, then captures the
 * activity's decor view and, when one is showing, the newest dialog's. save sizes a view to the
 * display when it has not been laid out, draws it into a bitmap and writes it as a PNG.
 */
package com.midania.crossstitcheditor;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, not a test: launches MainActivity as the launcher does and writes the screen
 * (and a dialog, if one shows) to target/screen-main.png and target/screen-dialog.png.
 * Run with: mvn -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws IOException {
		// a device with its shared storage mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Runs messages posted during setup, so the captures show their result.
		ShadowLooper.idleMainLooper();
		save(activity.getWindow().getDecorView(), "target/screen-main.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog gives null when no dialog was created, and a dismissed one is skipped.
		if (dialog != null && dialog.isShowing()) {
			save(dialog.getWindow().getDecorView(), "target/screen-dialog.png");
		}
	}

	private static void save(View view, String path) throws IOException {
		// A view that was never laid out has zero size, and no bitmap can be created at zero size,
		// so the view is first measured and laid out at the display's size.
		if (view.getWidth() == 0 || view.getHeight() == 0) {
			DisplayMetrics metrics = view.getResources().getDisplayMetrics();
			view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}
		// ARGB_8888 keeps transparency in the written PNG.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + path + " (" + view.getWidth() + "x" + view.getHeight() + ")");
	}
}
