/*
 * Generic error whose details text is built from a string, from a throwable, or from a fixed
 * placeholder.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.ZEUtils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class GenericError extends ZxError {

  public GenericError(String details) {
    super(ErrorCodes.GENERIC_ERROR);
    // Null or blank text gives an empty detail; otherwise the text gets a ": " prefix, so "disk"
    // becomes ": disk".
    setDetail("details", StringUtils.isNotBlank(details) ? ": "+details : "" );
  }

  public GenericError(Throwable th) {
    super(ErrorCodes.GENERIC_ERROR);
    // A null throwable gives an empty detail; otherwise the prefix is ":" with no space, followed
    // by the exception's string form.
    setDetail("details",(Objects.nonNull(th)
                    ? ":"+ZEUtils.exceptionToString(th)
                    : ""
    ));
  }

  public GenericError() {
    super(ErrorCodes.GENERIC_ERROR);
    setDetail("details","[no data]");
  }

}
