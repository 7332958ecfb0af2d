/*
 * Row holder that flips an expanded flag on each click of its item view and reports the change,
 * with the adapter position, to an optional ToggleListener. Clicks only arrive after
 * bindClickListener registers the holder on itemView. Subclasses hook in through animateArrow and
 * setExpanded, which expand and collapse call before the listener is told.
 */
package de.nortebex.app.expandable.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ToggleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  private boolean expanded;
  private ToggleListener listener;

  public ToggleViewHolder(View itemView) {
    super(itemView);
    this.expanded = false;
  }

  public void bindClickListener() {
    itemView.setOnClickListener(this);
  }

  public boolean canExpand() {
    return true;
  }

  public void setListener(ToggleListener listener) {
    this.listener = listener;
  }

  public void animateArrow(boolean shouldRotateUp) {

  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  //----------------------------------------
  // Toggle listener
  //----------------------------------------

  @Override
  public void onClick(View v) {
    // The flag last set by setExpanded decides the direction; a recycled holder keeps its old flag
    // unless setExpanded is called on rebind.
    if (expanded) {
      collapse();
    } else {
      expand();
    }
  }

  protected void collapse() {

    setExpanded(false);
    // Collapse passes true and expand passes false; in both, the order is state, then arrow, then
    // listener.
    animateArrow(true);

    if (listener != null) {
      listener.onCollapsed(getAdapterPosition());
    }
  }

  protected void expand() {

    setExpanded(true);
    animateArrow(false);

    if (listener != null) {
      listener.onExpanded(getAdapterPosition());
    }
  }

  public boolean isExpanded() {
    return expanded;
  }

  public interface ToggleListener {
    void onExpanded(int position);

    void onCollapsed(int position);
  }
}
