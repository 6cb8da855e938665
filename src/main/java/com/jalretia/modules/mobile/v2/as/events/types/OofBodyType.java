/*
 * Out-of-office body formats, each keeping its name as a string value.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum OofBodyType {
  TEXT("TEXT"),
  HTML("HTML");

  private final String mValue;

  OofBodyType(String value) {
    mValue = value;
  }

  public String getValue() {
    return mValue;
  }

  public static OofBodyType fromCode(String code) {
    // Uppercasing first makes the match case-insensitive, so html maps to HTML; a null code throws
    // before the switch is reached.
    code = code.toUpperCase();

    switch (code) {
      case "TEXT":
        return TEXT;
      case "HTML":
        return HTML;
      default:
        throw new RuntimeException("Invalid code " + code);
    }
  }
}
