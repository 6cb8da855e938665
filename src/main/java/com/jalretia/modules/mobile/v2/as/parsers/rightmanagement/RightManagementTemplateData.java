/*
 * Immutable holder for one rights-management template's id, name and description, each wrapped in
 * an Optional built from a raw string that is null when the parser never saw the matching tag.
 */
package com.jalretia.modules.mobile.v2.as.parsers.rightmanagement;

import com.jalretia.lib.Optional;

public class RightManagementTemplateData {

  private final Optional<String> mTempleteId;
  private final Optional<String> mTempleteName;
  private final Optional<String> mTempleteDescription;

  /**
   * RightManagementTemplateParser calls this with whatever it collected, so any of the three
   * arguments may be null.
   */
  public RightManagementTemplateData(String templeteId, String templeteName,
      String templeteDescription) {
    mTempleteId = new Optional<>(templeteId);
    mTempleteName = new Optional<>(templeteName);
    mTempleteDescription = new Optional<>(templeteDescription);
  }

  public Optional<String> getTempleteId() {
    return mTempleteId;
  }

  public Optional<String> getTempleteName() {
    return mTempleteName;
  }

  public Optional<String> getTempleteDescription() {
    return mTempleteDescription;
  }
}
