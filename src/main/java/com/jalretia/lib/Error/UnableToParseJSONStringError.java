/*
 * Error for JSON text that fails to parse, keeping both the input text and the parser's error
 * message.
 */
package com.jalretia.lib.Error;

public class UnableToParseJSONStringError extends ZxError {
   public UnableToParseJSONStringError(String json, String error) {
      super(ErrorCodes.UNABLE_TO_PARSE_JSON_STRING);
      setDetail("json", json);
      setDetail("error", error);
   }
}
