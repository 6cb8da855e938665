/*
 * Reads the children of a device-information element from an ASWbxmlParser and turns them into a
 * DeviceInformation. The loop takes tags from the shared parser and reads a string or an integer
 * for each known tag that has content. It stops at the end marker 1. Each collected value, null if
 * it was never read, is wrapped in an Optional for the result.
 */
package com.jalretia.modules.mobile.v2.as.parsers.settings;

import com.jalretia.lib.Optional;
import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class DeviceInformationParser {

  /**
   * These are matched against the full int returned by parser.next(), and every one of them has
   * 0x12 as its high byte.
   */
  public static final int MODEL = 0x1217;
  public static final int IMEI = 0x1218;
  public static final int FRIENDLY_NAME = 0x1219;
  public static final int OS = 0x121A;
  public static final int OS_LANGUAGES = 0x121B;
  public static final int PHONE_NUMBER = 0x121C;
  public static final int USER_AGENT = 0x1220;
  public static final int ENABLE_OUTBOUND_SMS = 0x1221;
  public static final int MOBILE_OPERATOR = 0x1222;

  public DeviceInformation parse(ASWbxmlParser parser) throws IOException {
    int tag;
    String model = null;
    String imei = null;
    String friendlyName = null;
    String os = null;
    String osLanguage = null;
    String phoneNumber = null;
    String userAgent = null;
    Boolean enableOutboundSms = null;
    String mobileOperator = null;

    while (parser.hasNext()) {
      tag = parser.next();
      // end of the current element
      if (tag == 1) {
        // Unlike the Oof and rights-management parsers, this parser calls next() once more after
        // the end marker, so the caller resumes one token further along.
        parser.next();
        break;
      }
      // Tags without content are skipped before the switch, so an empty element leaves its field
      // null instead of being read.
      if (parser.hasContent()) {
        switch (tag) {
          case MODEL:
            model = parser.readString();
            break;
          case IMEI:
            imei = parser.readString();
            break;
          case FRIENDLY_NAME:
            friendlyName = parser.readString();
            break;
          case OS:
            os = parser.readString();
            break;
          case OS_LANGUAGES:
            osLanguage = parser.readString();
            break;
          case PHONE_NUMBER:
            phoneNumber = parser.readString();
            break;
          case USER_AGENT:
            userAgent = parser.readString();
            break;
          case ENABLE_OUTBOUND_SMS:
            // For example, a value of 1 yields true, while 0 or 2 yields false.
            enableOutboundSms = parser.readInt() == 1;
            break;
          case MOBILE_OPERATOR:
            mobileOperator = parser.readString();
            break;
          default:
        }
      }
    }

    // Each Optional is built here from a local that may still be null.
    return new DeviceInformation(
        new Optional<>(model),
        new Optional<>(imei),
        new Optional<>(friendlyName),
        new Optional<>(os),
        new Optional<>(osLanguage),
        new Optional<>(phoneNumber),
        new Optional<>(userAgent),
        new Optional<>(enableOutboundSms),
        new Optional<>(mobileOperator)
    );
  }
}
