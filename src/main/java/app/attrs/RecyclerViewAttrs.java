/*
 * Holds a styleable attribute array for RecyclerView and the index constants that locate each
 * attribute in it, as used when reading styled attributes.
 */
package app.attrs;

public final class RecyclerViewAttrs {
  public static final int RecyclerView_android_orientation = 0;
  public static final int RecyclerView_layoutManager = 1;
  public static final int RecyclerView_reverseLayout = 2;
  public static final int RecyclerView_spanCount = 3;
  public static final int RecyclerView_stackFromEnd = 4;
  /**
   * Each index constant above points into this array: RecyclerView_spanCount = 3 selects the
   * fourth entry.
   */
  public static final int[] RecyclerView = {
    android.R.attr.orientation, 
    2130837614, 
    2130837649, 
    2130837659, 
    2130837664
  };
}
