/*
 * Holds a grid coordinate as an Integer pair, with a highlight flag and a stitch type that default
 * to off and Cross. The copy constructor carries over all four values, and offsetBy moves the
 * coordinates in place.
 */
package com.midania.crossstitcheditor;

import android.util.Pair;

import java.lang.reflect.Field;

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

      Field firstField = Pair.class.getDeclaredField("first");
      firstField.setAccessible(true);
      // The sum is boxed to Integer before the set. For example, (3,4) offset by (1,-2) becomes
      // (4,2).
      firstField.set(this, x+dx);
      Field secondField = Pair.class.getDeclaredField("second");
      secondField.setAccessible(true);
      secondField.set(this, y+dy);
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

  public GridPoint(Integer x, Integer y) {
    super(new Integer(x),new Integer(y));
    highlighted = false;
    type = StitchType.Cross;
  }
}
