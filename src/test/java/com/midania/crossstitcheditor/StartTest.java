package com.midania.crossstitcheditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void j1StartShowsDrawerAndCreatesDesignFolders() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

		ListView entries = activity.findViewById(R.id.title_list);
		assertEquals(4, entries.getAdapter().getCount());
		File root = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
				RuntimeEnvironment.getApplication().getString(R.string.app_folder_name));
		assertTrue(new File(root, "current").isDirectory());
		Intent intro = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(IntroView.class.getName(), intro.getComponent().getClassName());
	}
}
