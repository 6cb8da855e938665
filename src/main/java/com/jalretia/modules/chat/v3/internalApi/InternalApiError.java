/*
 * Carries an error code, a details container for the caller and a debug text, encoded under fixed
 * keys and read back by decode. Only the code is required when decoding.
 */
package com.jalretia.modules.chat.v3.internalApi;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerEncoder;
import com.jalretia.lib.ContainerImpl;

/**
 * The error an InternalApi answers with: a code, details meant for the caller and a description
 * meant for reports.
 */
public class InternalApiError implements ContainerEncoder
{
  private final String    mErrorCode;
  private final Container mExtraInfo;
  private final String    mDebugDescription;

  public InternalApiError(String errorCode, Container extraInfo, String debugDescription)
  {
    mErrorCode = errorCode;
    mExtraInfo = extraInfo;
    mDebugDescription = debugDescription;
  }

  public String getErrorCode()
  {
    return mErrorCode;
  }

  public Container getExtraInfo()
  {
    return mExtraInfo;
  }

  public String getDebugDescription()
  {
    return mDebugDescription;
  }

  @Override
  public Container encode()
  {
    Container container = new ContainerImpl();
    container.putString("error_code", mErrorCode);
    // extra_info is written as a nested container.
    container.putContainer("extra_info", mExtraInfo);
    container.putString("debug_description", mDebugDescription);
    return container;
  }

  /**
   * A missing extra_info becomes an empty container, and a missing debug description becomes "". A
   * missing error_code makes getString fail.
   */
  static InternalApiError decode(Container container)
  {
    return new InternalApiError(
      container.getString("error_code"),
      container.optContainer("extra_info", new ContainerImpl()),
      container.optString("debug_description", "")
    );
  }
}
