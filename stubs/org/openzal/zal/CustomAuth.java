/*
 * Stand-in for the host mail server's ZAL layer: CustomAuth, a login check an extension provides
 * and registers under a name; a domain whose zimbraAuthMech is "custom:<name>" logs in through it.
 * What is registered is kept for the whole process; getHandler finds it by name.
 */
package org.openzal.zal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CustomAuth
{
  private static final Map<String, CustomAuth> sHandlers = new ConcurrentHashMap<String, CustomAuth>();

  protected CustomAuth(Provisioning provisioning)
  {
  }

  public static void register(String name, CustomAuth handler)
  {
    sHandlers.put(name, handler);
  }

  /*
   * The check registered under the name; null where none is.
   */
  public static CustomAuth getHandler(String name)
  {
    return sHandlers.get(name);
  }

  public abstract void authenticate(Account user, String password, Map<String, Object> context) throws Exception;
}
