/*
 * Merger that ignores the mailbox and the original message and returns the new message unchanged.
 */
package com.jalretia.modules.mobile.v2.engine.utils.mime;

import com.jalretia.modules.mobile.v2.engine.exceptions.MimeFixerException;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.Mailbox;

public class DoNothingMerger implements MimeMerger
{
  @Override
  public MimeMessage merge(
    Mailbox mailbox, MimeMessage originalMimeMessage, MimeMessage newMime
    )
    throws MimeFixerException
  {
    return newMime;
  }
}
