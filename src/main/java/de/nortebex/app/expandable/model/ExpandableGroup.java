/*
 * Wraps an ExpandableData with its own expanded flag, which starts false. Items and expandability
 * are not stored here; they are read from the wrapped data on each call.
 */
package de.nortebex.app.expandable.model;

import java.util.List;

public class ExpandableGroup {

  private ExpandableData data;
  private boolean expanded;

  public ExpandableGroup(ExpandableData data) {
    this.data = data;
    this.expanded = false;
  }

  public List<?> getItems() {
    return data.getItems();
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public ExpandableData getData() {
    return data;
  }

  public boolean isExpanded() {
    return expanded;
  }

  public boolean isExpandable() {
    return data.isExpandable();
  }
}
