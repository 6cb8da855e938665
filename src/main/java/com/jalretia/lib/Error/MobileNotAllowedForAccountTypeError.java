package com.jalretia.lib.Error;

/**
 * Class for throwing exception to indicate that mobile is not allowed for specific type of accounts
 *
 */
public class MobileNotAllowedForAccountTypeError extends MobileNotEnabledError
{
  public static enum AccountType
  {
    /**
     * These labels are what the type detail shows, e.g. SYSTEM_RESOURCE reports "Resource".
     */
    SYSTEM_ACCOUNT("System"), SYSTEM_RESOURCE("Resource"), EXTERNAL_ACCOUNT("External");

    private AccountType(String at)
    {
      mAccountType = at;
    }

    public String getAccountType()
    {
      return mAccountType;
    }

    private final String mAccountType;
  }

  public MobileNotAllowedForAccountTypeError(AccountType type)
  {
    super(ErrorCodes.MOBILE_NOT_ALLOWED_FOR_ACCOUNT_TYPE);
    // type must be non-null; the label, not the enum name, is stored.
    setDetail("type", type.getAccountType());
  }


}
