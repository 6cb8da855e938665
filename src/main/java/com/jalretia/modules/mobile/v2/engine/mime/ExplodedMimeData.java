/*
 * Holds the parts of one message once they are sorted: at most one plain-text, one HTML and one
 * calendar part, each wrapped in an Optional, plus collections of inline images and of
 * attachments. It only stores what its constructor receives and hands it back.
 */
package com.jalretia.modules.mobile.v2.engine.mime;

import com.jalretia.lib.Optional;

import java.util.Collection;

import javax.mail.internet.MimeBodyPart;

/**
 * The parts of a message sorted by role: the bodies, the inline images, the invitation and the
 * attachments.
 */
public class ExplodedMimeData
{
  private final Optional<MimeBodyPart>   mPlainTextPart;
  private final Optional<MimeBodyPart>   mHtmlTextPart;
  private final Collection<MimeBodyPart> mInlineImages;
  private final Optional<MimeBodyPart>   mCalendarPart;
  private final Collection<MimeBodyPart> mAttachments;

  /**
   * The arguments are stored as given, not copied. Each getter returns the very Optional or
   * collection that was passed in, so a caller that changes one of those collections changes what
   * every later reader sees.
   */
  public ExplodedMimeData(
    Optional<MimeBodyPart> plainTextPart,
    Optional<MimeBodyPart> htmlTextPart,
    Collection<MimeBodyPart> inlineImages,
    Optional<MimeBodyPart> calendarPart,
    Collection<MimeBodyPart> attachments
  )
  {
    mPlainTextPart = plainTextPart;
    mHtmlTextPart = htmlTextPart;
    mInlineImages = inlineImages;
    mCalendarPart = calendarPart;
    mAttachments = attachments;
  }

  public Optional<MimeBodyPart> getPlainTextPart()
  {
    return mPlainTextPart;
  }

  public Optional<MimeBodyPart> getHtmlTextPart()
  {
    return mHtmlTextPart;
  }

  public Collection<MimeBodyPart> getInlineImages()
  {
    return mInlineImages;
  }

  public Optional<MimeBodyPart> getCalendarPart()
  {
    return mCalendarPart;
  }

  public Collection<MimeBodyPart> getAttachments()
  {
    return mAttachments;
  }
}
