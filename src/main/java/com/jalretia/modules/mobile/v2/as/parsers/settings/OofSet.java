/*
 * Holds a parsed Oof Set: the state, an optional start and end time, and the list of per-audience
 * reply messages. The enabled flag is not passed in. It is derived from the state. OofStateType
 * maps the integer state read from the stream to an enum value.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

import com.jalretia.lib.Optional;

import java.time.ZonedDateTime;
import java.util.List;

public class OofSet {

  private final Optional<Boolean> mEnabled;
  private final Optional<OofStateType> mOofType;
  private final Optional<ZonedDateTime> mFromTime;
  private final Optional<ZonedDateTime> mUntilTime;
  /**
   * The list is stored as given, and OofSetParser passes in its own fresh copy.
   */
  private final List<OofSetMessage> mMessageDataList;

  public OofSet(Optional<OofStateType> oofType,
      Optional<ZonedDateTime> fromTime, Optional<ZonedDateTime> untilTime,
      List<OofSetMessage> messageDataList) {
    mOofType = oofType;
    mFromTime = fromTime;
    mUntilTime = untilTime;
    mMessageDataList = messageDataList;
    // Enabled is true only when a state is present and is not DISABLED. For example, state code 2
    // gives TIME_BASE and true, while a missing state gives false.
    mEnabled = new Optional<>(oofType.hasValue() && oofType.getValue() != OofStateType.DISABLED);
  }

  public Optional<Boolean> getEnabled() {
    return mEnabled;
  }

  public Optional<OofStateType> getOofStateType() {
    return mOofType;
  }

  public Optional<ZonedDateTime> getFromTime() {
    return mFromTime;
  }

  public Optional<ZonedDateTime> getUntilTime() {
    return mUntilTime;
  }

  public List<OofSetMessage> getMessageDataList() {
    return mMessageDataList;
  }

  public enum OofStateType {
    DISABLED(0),
    GLOBAL(1),
    TIME_BASE(2);

    private final int mCode;

    OofStateType(int code) {
      mCode = code;
    }

    public int getCode() {
      return mCode;
    }

    /**
     * Any code other than 1 or 2, including negative or unknown values, falls back to DISABLED, so
     * this lookup never returns null.
     */
    public static OofStateType getValue(int tag) {
      OofStateType ret = DISABLED;
      switch (tag) {
        case 1:
          ret = GLOBAL;
          break;
        case 2:
          ret = TIME_BASE;
          break;
      }
      return ret;
    }
  }
}
