package com.jalretia.zxcli.parsing.parameter;

import com.jalretia.lib.Error.InvalidArgumentTypeError;
import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.lib.Error.UnknownTypeError;
import com.jalretia.zxcli.datatypes.ZxDatatype;
import com.jalretia.zxcli.utils.CliDateFormat;

import java.util.Date;
import java.util.UUID;

/**
 * Reads one argument as the value of a parameter type. Dates are given as dd/MM/yyyy HH:mm:ss and
 * sent as epoch milliseconds ("last" and "first" leave them out); accounts, paths and the other ZxDatatype types as their text.
 */
public class ZxParameterParser {

   public Object getValue(Class type, String value) throws InvalidSyntaxError {
      if (type.equals(String.class) || ZxDatatype.class.isAssignableFrom(type)) {
         return value;
      }
      try {
         if (type.equals(Integer.class) || type.equals(Short.class)) {
            return Integer.valueOf(value);
         }
         if (type.equals(Long.class)) {
            return Long.valueOf(value);
         }
         if (type.equals(UUID.class)) {
            return UUID.fromString(value).toString();
         }
      } catch (IllegalArgumentException e) {
         throw new InvalidArgumentTypeError(value, type.getSimpleName());
      }
      if (type.equals(Boolean.class)) {
         if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.valueOf(value);
         }
         throw new InvalidArgumentTypeError(value, type.getSimpleName());
      }
      if (type.equals(Date.class)) {
         // the commands' "last" and "first" stand for no bound: the request leaves the date out
         if (value.equalsIgnoreCase("last") || value.equalsIgnoreCase("first")) {
            return null;
         }
         return new CliDateFormat().getTimeInMillis(value);
      }
      throw new UnknownTypeError(type.getSimpleName());
   }
}
