/*
 * Stand-in for the host mail server's ZAL layer: the host's JarUtils; printableByteArray gives
 * bytes (a digest) as lower-case hex.
 */
package org.openzal.zal.tools;

public class JarUtils
{
  public static String printableByteArray(byte[] bytes)
  {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes)
    {
      sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    }
    return sb.toString();
  }
}
