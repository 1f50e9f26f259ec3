/*
 * Holds a choice's title, primary label, alternate label and enabled flag, built from plain
 * strings or from Android string resources.
 */
package com.torbeto.cclibrary;

import android.content.Context;

public class ChoiceOption
{
  String title;
  String label;
  String altLabel;
  boolean enabled;
  
  public ChoiceOption(String title, String label, String altLabel, boolean enabled)
  {
    this.title = title;
    this.label = label;
    this.altLabel = altLabel;
    this.enabled = enabled;
  }
  
  public ChoiceOption(Context acontext, int titleId, int labelId, int altLabelId, boolean enabled)
  {
    this.title = acontext.getString(titleId);
    this.label = acontext.getString(labelId);
    // A negative altLabelId means there is no alternate, so the alternate falls back to the
    // primary label.
    if(altLabelId >= 0)
    {
      this.altLabel = acontext.getString(altLabelId);
    }
    else
    {
      this.altLabel = this.label;
    }
    this.enabled = enabled;
  }
  
  public String getTitle()
  {
    return this.title;
  }
  
  public String getLabel()
  {
    return this.label;
  }

  /**
   * Only inverse == 1 selects altLabel; 0, 2 or any other value returns label.
   */
  public String getLabelFor(int inverse)
  {
    return (inverse == 1) ? this.altLabel : this.label;
  }

  public boolean isEnabled()
  {
    return enabled;
  }
}
