/*
 * Answers getMovedMailboxes by accepting a mailbox only when MailboxInfo.isMoved is true, meaning
 * its move notes are not empty. Everything else comes from AbsMailboxesInfoDisplayerHandler.
 */
package com.jalretia.modules.powerstore.papi;

import com.google.inject.Inject;

import org.openzal.zal.MailboxManager;

/**
 * Lists the mailboxes a mailbox move left here.
 */
public class GetMovedMailboxesHandler extends AbsMailboxesInfoDisplayerHandler
{
  public static final String NAME = "getMovedMailboxes";

  @Inject
  public GetMovedMailboxesHandler(MailboxManager mailboxManager, MailboxInfoProvider mailboxInfoProvider)
  {
    super(mailboxManager, mailboxInfoProvider);
  }

  @Override
  protected boolean mailboxInfoShouldBeDisplayed(MailboxInfo mailboxInfo)
  {
    return mailboxInfo.isMoved();
  }
}
