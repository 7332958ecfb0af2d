/*
 * Row holder for a parent entry that adds a title and an arrow on top of the click toggling in
 * ToggleViewHolder. bind sets the title and hides the arrow on the last row. The arrow is turned
 * instantly by setExpanded and with an animation by animateArrow. Both skip the turn when
 * rotationSupported is false.
 */
package de.nortebex.app.expandable.view;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import de.nortebex.app.R;

//--------------------------------------------------
// Parent ViewHolder
//--------------------------------------------------

public class ParentViewHolder extends ToggleViewHolder {

  /**
   * Evaluated once when the class loads; true on Honeycomb (API 11) and later, where
   * View.setRotation exists.
   */
  private static final boolean rotationSupported = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
  public TextView titleView;
  public ImageView arrowView;

  public ParentViewHolder(View view) {

    super(view);

    titleView = view.findViewById(R.id.list_item_parent_vertical_parent_textView);
    arrowView = view.findViewById(R.id.list_item_parent_horizontal_arrow_imageView);
  }

  public void bind(int currentIndex, int lastIndex, String title) {

    titleView.setText(title);

    // Example: with lastIndex 3, row 3 shows no arrow and rows 0 to 2 show it.
    arrowView.setVisibility(currentIndex == lastIndex ? View.GONE : View.VISIBLE);
  }

  @Override
  public void animateArrow(boolean shouldRotateUp) {

    super.animateArrow(shouldRotateUp);

    if (!rotationSupported) {
      return;
    }

    // The animation runs from 180 to 0 degrees around the view's centre. fillAfter keeps the final
    // frame drawn after the 200 ms run.
    final float startDegrees = 180;
    final float endDegrees = 0;

    final RotateAnimation rotateAnimation = new RotateAnimation(startDegrees, endDegrees,
      RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    rotateAnimation.setDuration(200);
    rotateAnimation.setFillAfter(true);
    arrowView.startAnimation(rotateAnimation);
  }

  @Override
  @SuppressLint("NewApi")
  public void setExpanded(boolean expanded) {

    super.setExpanded(expanded);

    if (!rotationSupported) {
      return;
    }

    // 0 degrees when expanded and 180 when collapsed. This sets the view property directly, so
    // there is no animation.
    arrowView.setRotation(expanded ? 0 : 180);
  }
}
