/*
 * Contract for data that says whether it can expand and which child items it holds.
 */
package de.nortebex.app.expandable.model;

import java.util.List;

public interface ExpandableData {
  boolean isExpandable();

  List<?> getItems();
}
