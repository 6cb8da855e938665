/*
 * Adds a folder, or all folders, to an account's entry in the global or domain address-book
 * configuration, and forwards the command to the account's mail host when the account is not
 * local.
 */
package com.jalretia.modules.mobile.papi.ldap;

import com.google.common.collect.Sets;
import com.jalretia.lib.Container;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.papi.ZEPAPIContext;
import com.jalretia.lib.papi.ZEPAPIResponse;
import com.jalretia.modules.config.papi.ConfigProvider;
import com.jalretia.modules.core.services.zxlink.ZxLinkStreamProvider;
import com.jalretia.utils.DeepCopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Provisioning;

public class AddAddressBookHandler extends AbsAddressBookHandler {
  @Inject
  public AddAddressBookHandler(final ConfigProvider configProvider,
                               final Provisioning provisioning,
                               final MailboxManager mailboxManager,
                               final ZxLinkStreamProvider zxLinkStreamProvider) {
    super(configProvider, provisioning, mailboxManager, zxLinkStreamProvider);
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    final Account account = ZEUtils.getAccountByNameOrId(this.provisioning, context.getParameter("account"));
    if(!this.provisioning.onLocalServer(account)) {
      return this.handleRemote(account, context, "AddAddressBookCommand");
    }
    // The lambda builds the new container for the base handle, which saves it only when it differs
    // from the current one.
    return super.handle(context, (habs, folderRef, accountId) -> {
      final Container newHabs = DeepCopy.cloneContainer(habs);
      if("all".equalsIgnoreCase(folderRef)) {
        // An empty list stands for all folders: the remove handler expands an empty list into
        // every contacts folder under the root.
        newHabs.putListString(accountId, Collections.emptyList());
      } else {
        final Mailbox mbox = this.mailboxManager.getMailboxByAccountId(accountId);
        // folderRef is tried first as a numeric folder id; a non-numeric value makes parseInt
        // fail, so it is then looked up as a folder path.
        final Folder folder = Try.of(() -> mbox.getFolderById(mbox.newOperationContext(), Integer.parseInt(folderRef))).orElse(
            Try.of(() -> mbox.getFolderByPath(mbox.newOperationContext(), folderRef))
        ).getOrThrow();
        // Merging through a set drops duplicates, and the sort keeps the stored list ascending:
        // existing [5, 2] plus folder 7 gives [2, 5, 7], while adding 5 again gives [2, 5].
        final HashSet<Long> folderIdSet = Sets.newHashSet(newHabs.optListLong(accountId, new ArrayList<>()));
        folderIdSet.add((long) folder.getFolderId());
        final List<Long> sortedIds = new ArrayList<>(folderIdSet);
        sortedIds.sort(Long::compareTo);
        newHabs.putListLong(accountId, sortedIds);
      }
      return newHabs;
    });
  }
}
