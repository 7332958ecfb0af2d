/*
 * A section with an index, a title and a list of SettingsItem children. getItems returns those
 * children as the ExpandableData items, and the list is kept as given. isExpandable returns a
 * field that defaults to false.
 */
package de.nortebex.app.expandable.model;

import java.util.List;

public class SettingsSection implements ExpandableData {
  private int index;
  private String title;
  private List<SettingsItem> children;
  private boolean expandable;

  @Override
  public boolean isExpandable() {
    return expandable;
  }

  @Override
  public List<SettingsItem> getItems() {
    return children;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setChildren(List<SettingsItem> children) {
    this.children = children;
  }

  public int getIndex() {
    return index;
  }

  public String getTitle() {
    return title;
  }
}
