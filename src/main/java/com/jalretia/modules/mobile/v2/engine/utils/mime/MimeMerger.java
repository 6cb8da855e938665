package com.jalretia.modules.mobile.v2.engine.utils.mime;

import com.jalretia.modules.mobile.v2.engine.exceptions.MimeFixerException;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.Mailbox;

/**
 * Merges the message a device sends in reply or forward with the original message it refers to.
 */
public interface MimeMerger
{
  MimeMessage merge(Mailbox mailbox, MimeMessage originalMimeMessage, MimeMessage newMime)
    throws MimeFixerException;
}
