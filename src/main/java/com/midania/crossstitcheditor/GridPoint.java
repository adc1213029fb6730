package com.midania.crossstitcheditor;

import android.util.Pair;

import java.lang.reflect.Field;

/**
 * Pair equality and hash use only the coordinates; highlighted and type are ignored. offsetBy
 * changes the hash, so move a point only while it is outside hashed collections.
 */
public final class GridPoint extends Pair<Integer,Integer>
{
  public boolean highlighted;
  public StitchType type;

  public GridPoint(GridPoint p)
  {
    super(new Integer(p.first), new Integer(p.second));
    highlighted = p.highlighted;
    type = p.type;
  }

  // Pair's fields are final, so they are changed through reflection
  public void offsetBy(int dx, int dy)
  {
    int x,y;
    try {
      x = this.first;
      y = this.second;

      Field field = Pair.class.getDeclaredField("first");
      field.setAccessible(true);
      field.set(this, x+dx);
      Field field1 = Pair.class.getDeclaredField("second");
      field1.setAccessible(true);
      field1.set(this, y+dy);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
  }

  public enum StitchType {

    Cross,
    HalfLeft,
    HalfRight
  }

  /**
   * New points start unhighlighted, as a cross stitch.
   */
  public GridPoint(Integer f, Integer s) {
    super(new Integer(f),new Integer(s));
    highlighted = false;
    type = StitchType.Cross;
  }
}
