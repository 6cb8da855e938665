package com.jalretia.lib;

/**
 * BCrypt hashing, used to prove knowledge of a preshared key without sending it.
 */
public interface BCryptProvider
{
  String gensalt();

  String gensalt(int logRounds);

  String hashpw(String key, String salt);

  boolean checkpw(String key, String hashed);

  /**
   * Whether hashed was made with salt: a BCrypt hash starts with the salt it was made with.
   */
  default boolean checkSalt(String salt, String hashed)
  {
    return salt != null && hashed != null && hashed.startsWith(salt);
  }
}
