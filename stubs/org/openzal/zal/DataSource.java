/*
 * Stand-in for the host mail server's ZAL layer: DataSource, an outside source (mailbox, feed,
 * address list) that an account imports into one of its folders. Its password is kept encrypted
 * with a key made from the data source's id (AES-GCM; the stored text is base64 of IV and
 * ciphertext).
 */
package org.openzal.zal;

import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.provisioning.TargetType;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

public class DataSource extends Entry
{
  private static final int sIvLength = 12;

  private final Account mAccount;
  private final DataSourceType mType;

  DataSource(Account account, DataSourceType type, Map<String, ?> attrs)
  {
    super(attrs);
    mAccount = account;
    mType = type;
    setAttr(ProvisioningImp.A_objectClass, type.getObjectClass());
  }

  @Override
  public String getId()
  {
    return getAttr(ProvisioningImp.A_zimbraDataSourceId, false);
  }

  @Override
  public String getName()
  {
    return getAttr(ProvisioningImp.A_zimbraDataSourceName, false);
  }

  @Override
  public TargetType getEntryType()
  {
    return mAccount.getEntryType();
  }

  DataSourceType getType()
  {
    return mType;
  }

  Account getAccount()
  {
    return mAccount;
  }

  public String getFolderId()
  {
    return getAttr(ProvisioningImp.A_zimbraDataSourceFolderId, false);
  }

  public static String encryptData(String key, String data)
  {
    try
    {
      byte[] iv = new byte[sIvLength];
      new SecureRandom().nextBytes(iv);
      Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
      byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
      byte[] all = Arrays.copyOf(iv, iv.length + encrypted.length);
      System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
      return Base64.getEncoder().encodeToString(all);
    }
    catch (GeneralSecurityException e)
    {
      throw new ZimbraException("unable to encrypt data", e);
    }
  }

  public static String decryptData(String key, String data)
  {
    try
    {
      byte[] all = Base64.getDecoder().decode(data);
      Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(all, sIvLength));
      return new String(cipher.doFinal(all, sIvLength, all.length - sIvLength), StandardCharsets.UTF_8);
    }
    catch (GeneralSecurityException e)
    {
      throw new ZimbraException("unable to decrypt data", e);
    }
  }

  private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException
  {
    byte[] secret = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }
}
