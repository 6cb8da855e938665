/*
 * Converts between epoch milliseconds, SQL timestamps and LocalDateTime through the JVM's default
 * time zone, so stored values read differently if that zone changes between write and read.
 */
package com.jalretia.modules.auth.repository;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class DateUtil {

  public static LocalDateTime asLocalDate(long millis) {
    return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDateTime();
  }

  public static LocalDateTime asLocalDate(Timestamp timestamp) {
    return asLocalDate(timestamp.getTime());
  }

  public static long toMillis(LocalDateTime localDateTime) {
    return localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }
}
