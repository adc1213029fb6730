/*
 * Holds the font choices. FontOption pairs a display name with a file path, size 12 and normal
 * style. The no-argument form is the "select font" entry with an empty path, which createTypeface
 * maps to Typeface.DEFAULT. initFonts fills the static name-to-path cache from FontFinder.
 */
package com.midania.crossstitcheditor;

import android.graphics.Typeface;

import java.util.HashMap;

public class FontRegistry {

  public static class FontOption {
    public FontOption() {
      this(CrossStitchEditorApplication.getAppContext().getResources().getString(R.string.str_select_font), "");
    }

    public FontOption(String name, String path) {
      this.name = name;
      this.path = path;
      this.size = 12;
      this.style = Typeface.NORMAL;
      this.selected = false;
    }

    public Typeface createTypeface() {
      return path.isEmpty() ? Typeface.DEFAULT : Typeface.createFromFile(path);
    }

    String name;
    private String path;
    int size;
    int style;
    boolean selected;
    boolean fallbackUsed;
  }

  private static HashMap<String, String> fontCache = new HashMap<String, String>();

  public static void initFonts() {
    HashMap<String, String> found = FontFinder.findFontFiles();
    // findFontFiles gives null when no font was found, and the label below still goes in.
    fontCache = found != null ? found : new HashMap<String, String>();
    // The label entry's empty path lets it share the cache with the real font files.
    fontCache.put(CrossStitchEditorApplication.getAppContext().getResources().getString(R.string.str_select_font), "");
  }
}
