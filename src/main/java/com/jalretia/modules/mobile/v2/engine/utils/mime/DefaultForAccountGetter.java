/*
 * Builds a default From address for an account from its preferred display and address settings,
 * falling back step by step to other account attributes.
 */
package com.jalretia.modules.mobile.v2.engine.utils.mime;

import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

import javax.mail.internet.InternetAddress;

import org.openzal.zal.Account;

public class DefaultForAccountGetter
{
  public InternetAddress getDefaultForAccount(Account account)
  {
    // A null account yields an empty address with no personal name.
    InternetAddress defaultFrom = new InternetAddress();
    if (account != null) {
      String name = account.getPrefFromDisplay();
      if(name == null) {
        name = account.getDisplayName();
      }
      // A display name equal to the account name is replaced by the common name.
      if(name == null || name.equals(account.getName())) {
        name = account.getCn();
      }
      if(name == null) {
        name = account.getGivenName();
      }

      String mail = account.getPrefFromAddress();
      // Without a preferred address, the first delivery address is used, or the account name when
      // there are none.
      if (mail == null)
      {
        Collection<String> deliveryAddressList = account.getMailDeliveryAddress();
        if (!deliveryAddressList.isEmpty())
        {
          mail = deliveryAddressList.iterator().next();
        }
        else
        {
          mail = account.getName();
        }
      }

      defaultFrom.setAddress(mail);

      if (name != null && !ZEUtils.isBlank(name)) {
        try {
          defaultFrom.setPersonal(name, "UTF-8");
        } catch (UnsupportedEncodingException e){
          ZELog.mobile.warn(ZEUtils.exceptionToString(e));
        }
      }
    }
    return defaultFrom;

  }
}
