package com.jalretia.lib;

import org.mindrot.jbcrypt.BCrypt;

/**
 * BCryptProvider handing on to jBCrypt.
 */
public class BCryptProviderImpl implements BCryptProvider
{
  @Override
  public String gensalt()
  {
    return BCrypt.gensalt();
  }

  @Override
  public String gensalt(int logRounds)
  {
    return BCrypt.gensalt(logRounds);
  }

  @Override
  public String hashpw(String key, String salt)
  {
    return BCrypt.hashpw(key, salt);
  }

  /**
   * False also when hashed is not a BCrypt hash at all.
   */
  @Override
  public boolean checkpw(String key, String hashed)
  {
    try
    {
      return BCrypt.checkpw(key, hashed);
    }
    catch (IllegalArgumentException e)
    {
      return false;
    }
  }
}
