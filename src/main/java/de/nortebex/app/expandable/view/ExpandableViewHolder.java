/*
 * Plain RecyclerView row holder with no extra state, used as the base class of ChildViewHolder.
 */
package de.nortebex.app.expandable.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

//--------------------------------------------------
// View holder
//--------------------------------------------------

public class ExpandableViewHolder extends RecyclerView.ViewHolder {

  public ExpandableViewHolder(View itemView) {
    super(itemView);
  }
}
