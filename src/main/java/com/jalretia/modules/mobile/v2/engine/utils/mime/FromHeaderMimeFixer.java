/*
 * Rewrites the From header of an outgoing MIME message so that it holds an address the account may
 * use. fix reads the first From address, and setCorrectFromHeader asks a FromAllowedChecker built
 * for that account and address for a match code, then runs the action for that code. A missing
 * result falls back to the account's default From, and an invalid one to a bare address from the
 * preferred From or account name. The chosen address is written back into the same message, which
 * is then returned.
 */
package com.jalretia.modules.mobile.v2.engine.utils.mime;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.engine.exceptions.MimeFixerException;

import javax.annotation.Nullable;
import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;

@Singleton
public class FromHeaderMimeFixer implements MimeFixer {

  private final Provisioning mProvisioning;
  private final DefaultForAccountGetter mDefaultForAccountGetter;
  private final FromAllowedChecker.FromAllowedCheckerFactory mFromAllowedCheckerFactory;

  @Inject
  public FromHeaderMimeFixer(
      Provisioning provisioning,
      DefaultForAccountGetter defaultForAccountGetter,
      FromAllowedChecker.FromAllowedCheckerFactory fromAllowedCheckerFactory
  ) {
    mProvisioning = provisioning;
    mDefaultForAccountGetter = defaultForAccountGetter;
    mFromAllowedCheckerFactory = fromAllowedCheckerFactory;
  }

  @Override
  public MimeMessage fix(Context context, MimeMessage mimeMessage) throws MimeFixerException {
    Account account = context.getAccount();
    InternetAddress from = null;
    try {
      // An AddressException while parsing the header is swallowed, leaving from null so the
      // account default is used; any other failure is wrapped in MimeFixerException.
      Address[] froms = mimeMessage.getFrom();
      if(froms != null) {
        if(froms.length > 0) {
          from = (InternetAddress) froms[0];
        }
      }
    } catch (AddressException ae) {
    } catch (Exception ex) {
      MimeFixerException exception = new MimeFixerException("From MIME message field not fixed.");
      exception.initCause(ex);
      throw exception;
    }

    setCorrectFromHeader(mimeMessage, account, from);

    return mimeMessage;
  }

  /**
   * Bare address with no display name: the preferred From address, or the account name when none
   * is set.
   */
  private InternetAddress getAddressForAccount(Account account) {
    InternetAddress address = new InternetAddress();
    String prefAddress = account.getPrefFromAddress();
    if(prefAddress != null) {
      address.setAddress(prefAddress);
    } else {
      address.setAddress(account.getName());
    }

    return address;
  }

  private void setCorrectFromHeader(MimeMessage mimeMessage, Account account, @Nullable InternetAddress from) throws MimeFixerException {
    String name = account.getName();

    if(from != null) {
      FromAllowedChecker fromAllowedChecker =
          mFromAllowedCheckerFactory.create(account, from);

      // FALLBACK always rewrites the address. For an allowed match the action runs only when From
      // has no display name, so a name the sender supplied is kept as is.
      int check = fromAllowedChecker.check();
      if(check == FromAllowedChecker.FALLBACK) {
        from = fromAllowedChecker.getAction(check).exec(from, account);
      } else {
        if(from.getPersonal() == null || from.getPersonal().equals("")) {
          from = fromAllowedChecker.getAction(check).exec(from, account);
        }
      }
    }

    // Reached when the message had no usable From.
    if (from == null) {
      ZELog.mobile.info("from is null, default for " + name + " is used");
      from = mDefaultForAccountGetter.getDefaultForAccount(account);
    }

    // Last resort when the chosen From fails validation.
    if(!isValidForm(from)) {
      ZELog.mobile.warn("from validate fails, default for " + name + " is used");
      from = getAddressForAccount(account);
    }

    try {
      mimeMessage.setFrom(from);
    } catch (Exception e) {
      MimeFixerException ex = new MimeFixerException("Can't set the correct from header.");
      ex.initCause(e);
      throw ex;
    }
  }


  /**
   * Null or syntactically invalid addresses give false.
   */
  private boolean isValidForm(InternetAddress from) {
    boolean ret = false;

    if(from != null) {
      try {
        from.validate();
        ret = true;
      } catch(AddressException ae) {
        // Skip because could be a bogus address.
      }
    }

    return ret;
  }

}
