/*
 * Maps calendar systems to fixed integer codes, with some codes flagged as reserved; fromCode
 * turns a code back into a constant and falls back to Unsupported.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

public enum CalendarType {
  Unsupported(-1),
  Default(0),
  /**
   * Jackson deserializes unrecognised names to Gregorian when its
   * read-unknown-enum-values-using-default feature is enabled.
   */
  @JsonEnumDefaultValue
  Gregorian(1),
  GregorianUS(2),
  JapaneseEmperorEra(3),
  Taiwan(4),
  KoreanTangunEra(5),
  Hijiri(6),
  Thai(7),
  HebrewLunar(8),
  GregorianMiddleEastFrench(9),
  GregorianArabic(10),
  GregorianTransliteratedEnglish(11),
  GregorianTransliteratedFrench(12),
  Unknown13(13, true),
  JapaneseLunar(14),
  ChineseLunar(15),
  SakaEra(16, true),
  ChineseLunarEto(17, true),
  KoreanLunarEto(18, true),
  JapaneseRokuyouLunar(19, true),
  KoreanLunar(20),
  Unknown21(21, true),
  Unknown22(22, true),
  UmAlQura(23, true);

  private int mCode;
  private boolean mReserved;

  CalendarType(int code) {
    this(code, false);
  }

  /**
   * Constants given true here are marked reserved; the one-argument constructor passes false for
   * all the others.
   */
  CalendarType(int code, boolean reserved) {
    mCode = code;
    mReserved = reserved;
  }

  public int toCode() {
    return mCode;
  }

  public boolean isReserved() {
    return mReserved;
  }

  /**
   * Linear scan over values(); a code with no match, such as 24, yields Unsupported instead of
   * throwing.
   */
  public static CalendarType fromCode(int code) {
    for (CalendarType calendarTypeEnum : values()) {
      if (calendarTypeEnum.toCode() == code) {
        return calendarTypeEnum;
      }
    }
    return CalendarType.Unsupported;
  }
}
