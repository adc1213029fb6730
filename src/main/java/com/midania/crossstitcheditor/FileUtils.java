package com.midania.crossstitcheditor;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns picked documents into files the app can read by path.
 */
public class FileUtils {
	/**
	 * A file Uri gives its own path; other documents are copied into the cache under their
	 * display name. Returns null when the document has no name.
	 */
	public static String getPathFromUri(Context context, Uri uri) throws IOException {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String name = null;
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		}
		if (name == null) {
			name = uri.getLastPathSegment();
		}
		if (name == null) {
			return null;
		}
		File file = new File(context.getCacheDir(), new File(name).getName());
		copyUriToFile(context, uri, file);
		return file.getAbsolutePath();
	}

	public static void copyUriToFile(Context context, Uri uri, File file) throws IOException {
		try (InputStream in = context.getContentResolver().openInputStream(uri);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		}
	}
}
