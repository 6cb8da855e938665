/*
 * Pairs the optional results of the Get and Set children of an Oof element as filled in by
 * OofParser; either side is built from null when its child tag was absent.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

import com.jalretia.lib.Optional;

public class Oof {

  private final Optional<OofGet> mGetData;
  private final Optional<OofSet> mSetData;

  public Oof(Optional<OofGet> getData, Optional<OofSet> setData) {
    mGetData = getData;
    mSetData = setData;
  }

  public Optional<OofGet> getGetData() {
    return mGetData;
  }

  public Optional<OofSet> getSetData() {
    return mSetData;
  }
}
