package com.jalretia.lib.Error;

/**
 * Class for the cases when an invalid mobile command is requested
 *
 */
public class MobileCommandNotSupportedError extends InvalidCommandError
{
  public MobileCommandNotSupportedError(String attr)
  {
    // The same command string also goes to the parent as attr.
    super(ErrorCodes.INVALID_MOBILE_COMMAND, attr);
    mCmd = attr;
  }

  public String getCommand()
  {
    return mCmd;
  }

  // Store the command as a field so that
  // we can retrieve the argument
  private String mCmd;
}
