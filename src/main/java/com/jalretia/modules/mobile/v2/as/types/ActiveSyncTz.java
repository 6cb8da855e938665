package com.jalretia.modules.mobile.v2.as.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.openzal.zal.calendar.ICalendarTimezone;

/**
 * A time zone as ActiveSync carries it: the base64 form of a 172-byte structure holding the bias
 * from UTC in minutes, the standard and daylight names, the dates of the two transitions and the
 * extra bias of each period.
 */
public class ActiveSyncTz
{
  private static final int SIZE = 172;
  private static final int NAME_SIZE = 64;
  private static final int SYSTEMTIME_SIZE = 16;

  private final byte[] mData;

  public ActiveSyncTz(String base64)
  {
    byte[] decoded = Base64.getDecoder().decode(base64.trim());
    mData = Arrays.copyOf(decoded, SIZE);
  }

  public ActiveSyncTz(int biasMinutes, String standardName, int standardBiasMinutes,
                      String daylightName, int daylightBiasMinutes)
  {
    ByteBuffer buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(biasMinutes);
    buffer.put(name(standardName));
    buffer.put(new byte[SYSTEMTIME_SIZE]);
    buffer.putInt(standardBiasMinutes);
    buffer.put(name(daylightName));
    buffer.put(new byte[SYSTEMTIME_SIZE]);
    buffer.putInt(daylightBiasMinutes);
    mData = buffer.array();
  }

  /**
   * The zone of an empty structure: what devices send when they know no zone.
   */
  public static ActiveSyncTz getTimeZoneNull()
  {
    return new ActiveSyncTz(Base64.getEncoder().encodeToString(new byte[SIZE]));
  }

  public int getBias()
  {
    return buffer().getInt(0);
  }

  public int getStandardBias()
  {
    return buffer().getInt(4 + NAME_SIZE + SYSTEMTIME_SIZE);
  }

  public int getDaylightBias()
  {
    return buffer().getInt(SIZE - 4);
  }

  public String getStandardName()
  {
    return readName(4);
  }

  /**
   * The zone in the calendar's terms: offsets are the negated biases, in milliseconds.
   */
  public ICalendarTimezone toICal()
  {
    int standardOffset = -(getBias() + getStandardBias()) * 60 * 1000;
    int daylightOffset = -(getBias() + getDaylightBias()) * 60 * 1000;
    String name = getStandardName();
    String id = name.isEmpty() ? "GMT" + formatOffset(standardOffset) : name;
    return new ICalendarTimezone(id, standardOffset, daylightOffset);
  }

  public String toBase64()
  {
    return Base64.getEncoder().encodeToString(mData);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof ActiveSyncTz && Arrays.equals(mData, ((ActiveSyncTz) o).mData);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(mData);
  }

  @Override
  public String toString()
  {
    return toBase64();
  }

  private ByteBuffer buffer()
  {
    return ByteBuffer.wrap(mData).order(ByteOrder.LITTLE_ENDIAN);
  }

  private String readName(int offset)
  {
    String name = new String(mData, offset, NAME_SIZE, StandardCharsets.UTF_16LE);
    int end = name.indexOf('\0');
    return end < 0 ? name : name.substring(0, end);
  }

  private static byte[] name(String name)
  {
    byte[] encoded = (name == null ? "" : name).getBytes(StandardCharsets.UTF_16LE);
    return Arrays.copyOf(encoded, NAME_SIZE);
  }

  private static String formatOffset(int offsetMillis)
  {
    int minutes = Math.abs(offsetMillis) / 60000;
    return String.format("%s%02d:%02d", offsetMillis < 0 ? "-" : "+", minutes / 60, minutes % 60);
  }
}
