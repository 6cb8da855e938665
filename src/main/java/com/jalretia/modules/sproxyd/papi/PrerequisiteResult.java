package com.jalretia.modules.sproxyd.papi;

/**
 * A prerequisite check's code, with what it was about (a directory, an error message...).
 */
public class PrerequisiteResult
{
  private final PrerequisiteCodes mCode;
  private final String            mMessage;

  public PrerequisiteResult(PrerequisiteCodes code, String message)
  {
    mCode = code;
    mMessage = message;
  }

  public static PrerequisiteResult ok()
  {
    return new PrerequisiteResult(PrerequisiteCodes.OK, "");
  }

  public PrerequisiteCodes getCode()
  {
    return mCode;
  }

  public String getMessage()
  {
    return mMessage;
  }
}
