/*
 * Creates search result converters, each bound to the given account.
 */
package com.jalretia.modules.mobile.ldap;

import org.openzal.zal.Account;

public interface MailboxSearchResultConverterFactory {
    MailboxSearchResultConverter create(Account account);
}
