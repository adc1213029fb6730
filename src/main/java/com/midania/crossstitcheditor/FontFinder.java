/*
 * Collects font files by family name. It scans three system font directories, plus a fonts folder
 * on external storage when that is mounted. TtfFontNameReader reads each file's family name, and
 * the map sends that name to the file's absolute path. Files without a readable name are skipped,
 * and an empty result is returned as null.
 */
package com.midania.crossstitcheditor;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;

class FontFinder {

  public static HashMap<String, String> findFontFiles() {
    String fontsPaths[] = new String[] {
            "/system/fonts",
            "/system/font",
            "/data/fonts",
            ""
    };

    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      // The last slot is filled only when external storage is mounted.
      fontsPaths[fontsPaths.length-1] = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fonts";
    }

    HashMap<String, String> fonts = new HashMap<String, String>();

    int pathCount = fontsPaths.length;
    TtfFontNameReader fontNameReader = new TtfFontNameReader();
    for (int i = 0; i < pathCount; i++) {
      String path = fontsPaths[i];
      File pathFile = new File(path);
      if (pathFile.exists()) {
        File[] files = pathFile.listFiles();
        if (files != null) {
          for (File ttf : files) {
            String fontFamily = fontNameReader.readFontFamilyName(ttf.getAbsolutePath());
            if (fontFamily != null) {
              // On a duplicate family name the later directory wins, since put replaces the
              // earlier path.
              fonts.put(fontFamily, ttf.getAbsolutePath());
            }
          }
        }
      }
    }
    return (fonts.isEmpty() ? null : fonts);
  }

}
