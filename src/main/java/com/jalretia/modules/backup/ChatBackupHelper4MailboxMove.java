package com.jalretia.modules.backup;

import com.google.inject.Inject;
import com.jalretia.modules.chat.server.db.providers.UserProvider;
import com.jalretia.utils.PackageVendor;

/**
 * The chat buddy list helper the mailbox move uses to carry an account's relationships to its new
 * server.
 */
public class ChatBackupHelper4MailboxMove extends ChatBackupHelper
{
  @Inject
  public ChatBackupHelper4MailboxMove(UserProvider userProvider, PackageVendor packageVendor)
  {
    super(userProvider, packageVendor);
  }
}
