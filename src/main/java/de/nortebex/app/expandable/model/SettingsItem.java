/*
 * Mutable holder for a single text value, which is null until setText is called.
 */
package de.nortebex.app.expandable.model;

public class SettingsItem {
  private String text;

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }
}
