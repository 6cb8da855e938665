package com.jalretia.modules.mobile.v2.engine.utils.mime;

import com.jalretia.modules.mobile.v2.as.Context;
import com.jalretia.modules.mobile.v2.engine.exceptions.MimeFixerException;

import javax.mail.internet.MimeMessage;

/**
 * Repairs one aspect of a MIME message sent by a device.
 */
public interface MimeFixer
{
  MimeMessage fix(Context context, MimeMessage mimeMessage) throws MimeFixerException;
}
