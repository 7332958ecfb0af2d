/*
 * Row holder for a child entry. It looks up the label TextView once in the constructor, so
 * bindText only has to set text each time the row is rebound.
 */
package de.nortebex.app.expandable.view;

import android.view.View;
import android.widget.TextView;

import de.nortebex.app.R;

//--------------------------------------------------
// Child View Holder
//--------------------------------------------------

public class ChildViewHolder extends ExpandableViewHolder {

  public TextView label;

  public ChildViewHolder(View view) {

    super(view);

    label = view.findViewById(R.id.list_item_vertical_child_textView);
  }

  public void bindText(String text) {
    label.setText(text);
  }
}
