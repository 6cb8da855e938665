/*
 * Reads the children of a Location element one at a time until its end tag. Each known child fills
 * one field of a fresh LocationData: the four coordinate and accuracy values become Doubles, and
 * the rest become strings. Unknown children are skipped, and a child with no content leaves its
 * field empty.
 */
package com.jalretia.modules.mobile.v2.as.parsers;

import com.jalretia.lib.Optional;

import java.io.IOException;

/**
 * Reads a Location element (AirSyncBase, 16.0) into LocationData.
 */
public class LocationDataParser
{
  /**
   * Full tag values as ASWbxmlParser.next returns them; parse matches each child against these in
   * its switch.
   */
  public static final int ACCURACY = 0x1129;
  public static final int ALTITUDE = 0x112A;
  public static final int ALTITUDEACCURACY = 0x112B;
  public static final int ANNOTATION = 0x1121;
  public static final int CITY = 0x1123;
  public static final int COUNTRY = 0x1125;
  public static final int DISPLAYNAME = 0x1110;
  public static final int LATITUDE = 0x1127;
  public static final int LOCATIONURI = 0x112C;
  public static final int LONGITUDE = 0x1128;
  public static final int POSTALCODE = 0x1126;
  public static final int STATE = 0x1124;
  public static final int STREET = 0x1122;

  public LocationData parse(ASWbxmlParser parser) throws IOException
  {
    LocationData locationData = new LocationData();
    while (parser.hasNext())
    {
      int tag = parser.next();
      // Tag 1 is the end of the Location element, the value RequestParser names END, so reading
      // stops there and the fields gathered so far are returned.
      if (tag == 1)
      {
        break;
      }
      // An empty element has nothing to read, so the loop moves on without calling skip and the
      // field keeps its empty value.
      if (!parser.hasContent())
      {
        continue;
      }
      switch (tag)
      {
        case ACCURACY:
          // Numeric text is trimmed first, so " 12.5 " gives 12.5; text that Double.parseDouble
          // rejects throws NumberFormatException out of parse.
          locationData.setAccuracy(Optional.of(Double.parseDouble(parser.readString().trim())));
          break;
        case ALTITUDE:
          locationData.setAltitude(Optional.of(Double.parseDouble(parser.readString().trim())));
          break;
        case ALTITUDEACCURACY:
          locationData.setAltitudeAccuracy(Optional.of(Double.parseDouble(parser.readString().trim())));
          break;
        case ANNOTATION:
          // Text fields are stored exactly as read, without trimming.
          locationData.setAnnotation(Optional.of(parser.readString()));
          break;
        case CITY:
          locationData.setCity(Optional.of(parser.readString()));
          break;
        case COUNTRY:
          locationData.setCountry(Optional.of(parser.readString()));
          break;
        case DISPLAYNAME:
          locationData.setDisplayName(Optional.of(parser.readString()));
          break;
        case LATITUDE:
          locationData.setLatitude(Optional.of(Double.parseDouble(parser.readString().trim())));
          break;
        case LOCATIONURI:
          locationData.setLocationUri(Optional.of(parser.readString()));
          break;
        case LONGITUDE:
          locationData.setLongitude(Optional.of(Double.parseDouble(parser.readString().trim())));
          break;
        case POSTALCODE:
          locationData.setPostalCode(Optional.of(parser.readString()));
          break;
        case STATE:
          locationData.setState(Optional.of(parser.readString()));
          break;
        case STREET:
          locationData.setStreet(Optional.of(parser.readString()));
          break;
        default:
          // Children this reader does not know are skipped, so they never end up in the location.
          parser.skip();
          break;
      }
    }
    return locationData;
  }
}
