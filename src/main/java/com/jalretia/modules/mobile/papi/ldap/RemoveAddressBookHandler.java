/*
 * Removes a folder, or a whole entry, from an account's address-book list in the global or domain
 * configuration, and forwards the command to the account's mail host when the account is not
 * local. An empty stored list is first expanded into the actual contacts folders so that one of
 * them can be taken out. An entry left with no folders is deleted rather than stored empty.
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
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.openzal.zal.Account;
import org.openzal.zal.Folder;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

public class RemoveAddressBookHandler extends AbsAddressBookHandler {
  @Inject
  public RemoveAddressBookHandler(final ConfigProvider configProvider,
                                  final Provisioning provisioning,
                                  final MailboxManager mailboxManager,
                                  final ZxLinkStreamProvider zxLinkStreamProvider) {
    super(configProvider, provisioning, mailboxManager, zxLinkStreamProvider);
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException {
    final Account account = ZEUtils.getAccountByNameOrId(this.provisioning, context.getParameter("account"));
    if(!this.provisioning.onLocalServer(account)) {
      return this.handleRemote(account, context, "RemoveAddressBookCommand");
    }
    return super.handle(context, (habs, folderRef, accountId) -> {
      final Container newHabs = DeepCopy.cloneContainer(habs);
      if("all".equalsIgnoreCase(folderRef)) {
        // all drops the account key entirely, whether it held the empty all-folders list or
        // specific ids.
        newHabs.remove(accountId);
      } else {
        final Mailbox mbox = this.mailboxManager.getMailboxByAccount(account);
        // Same lookup order as the add handler: numeric id first, then path.
        final Folder folder = Try.of(() -> mbox.getFolderById(mbox.newOperationContext(), Integer.parseInt(folderRef))).orElse(
            Try.of(() -> mbox.getFolderByPath(mbox.newOperationContext(), folderRef))
        ).getOrThrow();

        // Remove only the requested folder id from the set.
        // If the set was empty, fill it with all folders under the root whose default view is contacts;
        // then remove the requested folder from them.
        // If the requested folder was not among them, the resulting list is empty.

        final HashSet<Long> folderIdSet = Sets.newHashSet(newHabs.optListLong(accountId, new ArrayList<>()));
        // One operation context is shared by the listing and by each folder lookup in the filter.
        final OperationContext octxt = mbox.newOperationContext();
        boolean removed = false;
        if(folderIdSet.isEmpty()) {
          folderIdSet.addAll(
              // item type 1 (folder), parent folder id 1
              mbox.listItemIds(octxt, (byte) 1, 1)
                  .stream()
                  .filter(id -> {
                    try {
                      final Folder f = mbox.getFolderById(octxt, id);
                      // default view 6: contacts
                      return f.getDefaultView() == 6;
                    } catch(final Exception ignore) {
                      // A folder that cannot be read is left out of the expansion instead of
                      // failing the request.
                      return false;
                    }
                  })
                  .map(Integer::longValue)
                  .collect(Collectors.toSet())
          );
          removed = folderIdSet.remove((long) folder.getId());
          if(!removed)
            folderIdSet.clear();
        }

        // When the list was not empty, only this removal runs: [3, 8] minus 8 leaves [3], while
        // [3] minus 9 leaves [3] with removed false, so the same list is written back.
        removed |= folderIdSet.remove((long) folder.getFolderId());
        final List<Long> sortedIds = new ArrayList<>(folderIdSet);
        sortedIds.sort(Long::compareTo);
        // The key is deleted rather than left as an empty list, which would read as all contacts
        // folders, so removing 8 from [8] deletes the entry. If nothing was removed, the list is
        // written back as it is, even when empty.
        if(removed && sortedIds.isEmpty()) {
          newHabs.remove(accountId);
        } else {
          newHabs.putListLong(accountId, sortedIds);
        }
      }
      return newHabs;
    });
  }
}
