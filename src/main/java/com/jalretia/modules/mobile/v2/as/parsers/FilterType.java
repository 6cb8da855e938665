package com.jalretia.modules.mobile.v2.as.parsers;

/**
 * The time window of a collection (Sync FilterType): how far back items are synchronized.
 */
public enum FilterType
{
  AllItems(0, 0L),
  OneDay(1, 1L),
  ThreeDays(2, 3L),
  OneWeek(3, 7L),
  TwoWeeks(4, 14L),
  OneMonth(5, 31L),
  ThreeMonths(6, 93L),
  SixMonths(7, 186L),
  IncompleteTasks(8, 0L);

  private static final long MILLIS_IN_A_DAY = 24L * 60L * 60L * 1000L;

  private final int  mCode;
  private final long mDays;

  FilterType(int code, long days)
  {
    mCode = code;
    mDays = days;
  }

  /**
   * The width of the window; 0 means no limit.
   */
  public long toMilliseconds()
  {
    return mDays * MILLIS_IN_A_DAY;
  }

  public static FilterType fromInt(int code)
  {
    for (FilterType type : values())
    {
      if (type.mCode == code)
      {
        return type;
      }
    }
    throw new IllegalArgumentException("Invalid filter type " + code);
  }
}
