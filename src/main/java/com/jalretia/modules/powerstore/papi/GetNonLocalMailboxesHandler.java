package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;

import org.openzal.zal.MailboxManager;

/**
 * Lists the mailboxes here whose account does not live on this server.
 */
public class GetNonLocalMailboxesHandler extends AbsMailboxesInfoDisplayerHandler
{
  public static final String NAME = "getNonLocalMailboxes";

  @Inject
  public GetNonLocalMailboxesHandler(MailboxManager mailboxManager, MailboxInfoProvider mailboxInfoProvider)
  {
    super(mailboxManager, mailboxInfoProvider);
  }

  @Override
  protected boolean mailboxInfoShouldBeDisplayed(MailboxInfo mailboxInfo)
  {
    return !mailboxInfo.isLocal();
  }
}
