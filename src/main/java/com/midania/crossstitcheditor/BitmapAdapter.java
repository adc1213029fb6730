/*
 * Shows a list of bitmaps as rows. Each row is inflated from the listline layout and shows the
 * bitmap at its position in an ImageView over a light grey background.
 */
package com.midania.crossstitcheditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

public class BitmapAdapter extends ArrayAdapter<Bitmap>
{
  /**
   * Kept so that getView can reach the inflater service and the same list that the base adapter
   * counts.
   */
  private final Context context;
  private final List<Bitmap> bitmaps;

  public BitmapAdapter(Context context, List<Bitmap> bitmaps) {
    super(context, R.layout.listline, bitmaps);
    this.context = context;
    this.bitmaps = bitmaps;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call. The parent supplies layout parameters, and false leaves
    // attaching the row to the list.
    View rowView = inflater.inflate(R.layout.listline, parent, false);

    ImageView imageView = rowView.findViewById(R.id.listlineicon);
    imageView.setImageBitmap(bitmaps.get(position));
    // Color.LTGRAY (0xFFCCCCCC) is opaque light grey: alpha 0xFF, and each colour channel 0xCC (204).
    imageView.setBackgroundColor(Color.LTGRAY);

    return rowView;
  }
}
