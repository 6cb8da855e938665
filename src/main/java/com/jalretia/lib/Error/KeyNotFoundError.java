/*
 * Keeps the missing key as the "key" detail and also in a field that getKey returns.
 */
package com.jalretia.lib.Error;

public class KeyNotFoundError extends ZxError {
      private final String mKey;
      public KeyNotFoundError(String key) {
          super(ErrorCodes.KEY_NOT_FOUND);
          setDetail("key", key);
          mKey = key;
      }

      public String getKey() {
          return mKey;
      }
}
