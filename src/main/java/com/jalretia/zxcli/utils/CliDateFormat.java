/*
 * Wraps one non-lenient SimpleDateFormat that turns command-line dates into epoch milliseconds and
 * back, and reports bad input as InvalidDateError with the parse failure as its cause.
 */
package com.jalretia.zxcli.utils;

import com.jalretia.lib.Error.InvalidDateError;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The date format of the command line, dd/MM/yyyy HH:mm:ss, read in the local time zone.
 */
public class CliDateFormat {

   private final SimpleDateFormat mFormat;

   public CliDateFormat() {
      mFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
      // Out-of-range fields such as day 32 are rejected instead of rolling over into the next
      // month.
      mFormat.setLenient(false);
   }

   public long getTimeInMillis(String date) throws InvalidDateError {
      try {
         return mFormat.parse(date).getTime();
      } catch (ParseException e) {
         InvalidDateError error = new InvalidDateError(date, "expected dd/MM/yyyy HH:mm:ss");
         error.initCause(e);
         throw error;
      }
   }

   public String format(long timeInMillis) {
      return mFormat.format(timeInMillis);
   }
}
