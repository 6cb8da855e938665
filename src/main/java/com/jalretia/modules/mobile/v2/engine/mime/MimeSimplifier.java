/*
 * Rebuilds a parsed email into a simpler, uniform MIME tree for a mobile device. The message's
 * headers are normalized first, then its parts are sorted into plain text, HTML, calendar, inline
 * images and attachments. Attached messages are rebuilt recursively in the same way, the buckets
 * are filled in where text is missing, and a new message is assembled. That message nests
 * multipart/alternative, optionally multipart/related and multipart/mixed, and keeps the
 * original's headers. A static main method and its helpers run the same pipeline over mail files
 * on disk, and printMimeHierarchy renders a part tree for debugging.
 */
package com.jalretia.modules.mobile.v2.engine.mime;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;
import com.jalretia.lib.Optional;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.calendar.Calendar;
import com.jalretia.lib.calendar.CalendarEvent;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;
import com.tordara.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.modules.mobile.NestedPartIdExtractor;
import com.jalretia.modules.mobile.v2.as.events.types.SMimeType;
import com.jalretia.modules.mobile.v2.as.requests.DeviceRequestInfo;
import com.jalretia.modules.mobile.v2.as.requests.stub.StubDeviceRequestInfo;
import com.jalretia.modules.mobile.v2.engine.html.HtmlParser;
import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;
import com.jalretia.utils.FastBase64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.activation.DataHandler;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.PreencodedMimeBodyPart;

import org.albite.io.decoders.AlbiteStreamReader;
import org.albite.io.decoders.Encodings;
import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.QCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.MPartInfo;
import org.openzal.zal.Mime;

/**
 * Holds only immutable collaborators set by the constructor, so one instance carries no
 * per-message state; each call builds fresh part collections.
 */
public class MimeSimplifier {

  private static final byte[] BASE64_LINE_SEPATOR = new byte[]{ 13, 10 };
  /**
   * Strips the angle brackets around a Content-ID, so "<logo@x>" becomes "logo@x" for searching
   * the HTML body.
   */
  private static final Pattern REMOVE_CONTENTID_BRACKETS = Pattern.compile("<|>");
  /**
   * First two bytes of a gzip stream, compared against the head of each file in convertEmail.
   */
  private static final byte[] GZIP_MAGIC = { (byte) 0x1f, (byte) 0x8b };
  public static final String CONTENT_DISPOSITION = "Content-Disposition";
  /**
   * Marks the RFC 2231 extended filename parameter; when it is present, a raw Content-Disposition
   * header can be copied as-is for some devices.
   */
  public static final String FILENAME_WITH_STAR = "filename*";

  private final NestedPartIdExtractor mNestedPartIdExtractor;
  private final HtmlParser            mHtmlParser;
  private final PlainTextParser       mPlainTextParser;
  /**
   * Q-encodes attachment names and filenames as UTF-8 before they go into the Content-Type and
   * Content-Disposition headers.
   */
  private final QCodec                mQCodec;
  /**
   * Applied first to every header set that normalizeHeaders touches, before any other header
   * cleanup happens.
   */
  private final ContentTransferNormalizer mContentTransferNormalizer;

  @Inject
  public MimeSimplifier(
    NestedPartIdExtractor nestedPartIdExtractor,
    HtmlParser htmlParser,
    PlainTextParser plainTextParser,
    ContentTransferNormalizer contentTransferNormalizer
  )
  {
    mNestedPartIdExtractor = nestedPartIdExtractor;
    mHtmlParser = htmlParser;
    mPlainTextParser = plainTextParser;
    mContentTransferNormalizer = contentTransferNormalizer;
    // The charset is fixed here, so every name encoded by extractMimeData comes out as a UTF-8
    // encoded word.
    mQCodec = new QCodec("utf-8");
  }

  /**
   * Public entry point that expands the message with Mime.expandMessage and then rebuilds it
   * through recreateMime.
   */
  public MimeMessage createFixedMime(DeviceRequestInfo deviceInfo, MimeMessage mime)
      throws MessagingException, IOException, EncoderException, DecoderException {
    return recreateMime(deviceInfo, Mime.expandMessage(mime));
  }

  /**
   * Backs attachment parts built in extractMimeData; it holds the raw bytes and, when written,
   * emits them base64-encoded. This matches the PreencodedMimeBodyPart("base64") it is attached
   * to, which writes content without encoding it again.
   */
  private static class SimpleDataHandler extends DataHandler {
    private final byte[] mRawData;

    public SimpleDataHandler(final byte[] rawData, final String mimeType) {
      super((Object) rawData, mimeType);
      mRawData = rawData;
    }

    /**
     * Output goes straight through FastBase64 from the held array, so the base64 text never exists
     * as a separate String.
     */
    @Override
    public void writeTo(final OutputStream os) throws IOException {
      FastBase64.encodeToStream(mRawData, 0, mRawData.length, true, os);
    }
  }

  /**
   * Top-level pipeline: extract the parts into buckets, fill in the missing text bodies, then
   * assemble the new message.
   */
  private MimeMessage recreateMime(DeviceRequestInfo deviceInfo, MimeMessage original)
      throws IOException, MessagingException, EncoderException, DecoderException {
    ExplodedMimeData mimeData = filterMimeData(extractMimeData(deviceInfo, original));
    return buildMimeMessage(original, mimeData);
  }

  /**
   * Rebuilds a message found inside a message/rfc822 part. The attachments collection passed in is
   * the outer message's, so parts moved into it appear at the outer level.
   */
  @Nullable
  private MimeMessage recreateNestedMime(
    MimeMessage original,
    DeviceRequestInfo deviceInfo,
    Collection<MimeBodyPart> attachments
  )
      throws IOException, MessagingException, EncoderException, DecoderException
  {

    final ExplodedMimeData explodedMimeData = extractMimeData(deviceInfo, original);

    ExplodedMimeData mimeData;
    // When isiOS() is true, only attachments that are themselves messages stay inside the rebuilt
    // nested message. Every other attachment is lifted into the caller's list.
    if( deviceInfo.isiOS() )
    {
      List<MimeBodyPart> filteredAttachments = new ArrayList<>( 4 );
      for( MimeBodyPart part : explodedMimeData.getAttachments() )
      {
        if( part.getContent() instanceof MimeMessage )
        {
          filteredAttachments.add( part );
        }
        else
        {
          // Adds the attachment to the outer message's list instead of keeping it inside the
          // nested one.
          attachments.add( part );
        }
      }
      mimeData = filterMimeData(
          new ExplodedMimeData(
              explodedMimeData.getPlainTextPart(),
              explodedMimeData.getHtmlTextPart(),
              explodedMimeData.getInlineImages(),
              explodedMimeData.getCalendarPart(),
              filteredAttachments
          )
      );
    }
    else
    {
      mimeData = filterMimeData(
          new ExplodedMimeData(
              explodedMimeData.getPlainTextPart(),
              explodedMimeData.getHtmlTextPart(),
              explodedMimeData.getInlineImages(),
              explodedMimeData.getCalendarPart(),
              explodedMimeData.getAttachments()
          )
      );
    }
    return buildMimeMessage(original, mimeData);
  }

  /**
   * Returns the original unchanged for S/MIME; otherwise it builds an alternative part holding
   * plain text, then HTML (wrapped in related with the inline images when there are any), then
   * calendar. That part is wrapped in mixed only when attachments exist.
   */
  @Nonnull
  private MimeMessage buildMimeMessage(MimeMessage original, ExplodedMimeData mimeData)
      throws MessagingException, UnsupportedEncodingException
  {
    // Any type other than SMimeType.None leaves the message untouched, because rewriting its
    // structure would break the signed or encrypted content.
    SMimeType sMimeType = SMimeType.getType(original.getContentType());
    if (!sMimeType.is(SMimeType.None)) {
      //S/MIME emails cannot be modified, push them as-is
      return original;
    } else {
      Optional<MimeBodyPart> htmlTextPart    = mimeData.getHtmlTextPart();
      Optional<MimeBodyPart> plainTextPart   = mimeData.getPlainTextPart();
      Optional<MimeBodyPart> calendarPart    = mimeData.getCalendarPart();
      Collection<MimeBodyPart> inlineImages  = mimeData.getInlineImages();
      Collection<MimeBodyPart> attachments   = mimeData.getAttachments();

      // Built with no Session, since the result is only serialized and never sent from here.
      MimeMessage newMime = new MimeMessage((Session)null);
      copyHeaders(newMime, original);

      MimeMultipart alternative  = new MimeMultipart("alternative");
      MimeBodyPart multipartContainer = new MimeBodyPart();
      multipartContainer.setContent(alternative);

      if (plainTextPart.hasValue()) {
        alternative.addBodyPart(plainTextPart.getValue());
      }

      // Inline images need a multipart/related container next to the HTML so that their cid:
      // references resolve inside the same subtree.
      if (inlineImages.isEmpty()) {
        if (htmlTextPart.hasValue()) {
          alternative.addBodyPart(htmlTextPart.getValue());
        }
      } else {
        MimeMultipart related = new MimeMultipart("related");
        if (htmlTextPart.hasValue()) {
          related.addBodyPart(htmlTextPart.getValue());
        }
        for (MimeBodyPart part : inlineImages) {
          related.addBodyPart(part);
        }
        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setContent(related);
        alternative.addBodyPart(bodyPart);
      }

      if (calendarPart.hasValue()) {
        alternative.addBodyPart(calendarPart.getValue());
      }

      // With no attachments the alternative multipart becomes the top-level content directly,
      // which avoids a one-child mixed wrapper.
      if (attachments.isEmpty()) {
        newMime.setContent(alternative);
      } else {
        MimeMultipart mixed = new MimeMultipart("mixed");
        MimeBodyPart alternativeBodyPart = new MimeBodyPart();
        alternativeBodyPart.setContent(alternative);
        mixed.addBodyPart(alternativeBodyPart);
        for (MimeBodyPart part : attachments) {
          mixed.addBodyPart(part);
        }
        newMime.setContent(mixed);
      }

      // saveChanges regenerates headers, including a new Message-ID, so the original ID is written
      // back afterwards to keep the message identity stable.
      newMime.saveChanges();
      if (original.getMessageID() != null) {
        newMime.setHeader("Message-ID", original.getMessageID());
      }
      return newMime;
    }
  }

  /**
   * Walks the flattened part list from Mime.getParts in order and sorts each leaf into a bucket;
   * parts belonging to an attached message are skipped and handled through recreateNestedMime
   * instead. Text parts are decoded to strings and merged, and the other parts are re-wrapped as
   * base64 attachments or inline images.
   */
  public ExplodedMimeData extractMimeData(DeviceRequestInfo deviceInfo, MimeMessage original)
      throws IOException, MessagingException, EncoderException, DecoderException {
    Optional<MimeBodyPart> calendarPart;
    Optional<MimeBodyPart> plainTextPart;
    Optional<MimeBodyPart> htmlTextPart;
    Collection<MimeBodyPart> inlineImages;
    Collection<MimeBodyPart> attachments;
    calendarPart = new Optional<>();
    plainTextPart = new Optional<>();
    htmlTextPart = new Optional<>();
    inlineImages = new ArrayList<>(16);
    attachments = new ArrayList<>(16);
    // Content-IDs already emitted, used so that two parts with the same ID yield only one inline
    // image or attachment.
    HashSet<String> contentIds  = new HashSet<>(4);
    // Part ids of message/rfc822 and delivery-status parts; any later part whose id starts with
    // one of these lies inside that part and is skipped.
    HashSet<String> subMessagesId  = new HashSet<>(4);

    // Must run before Mime.getParts so that the cleaned headers are what the part list reflects;
    // its own failures are swallowed.
    fixesBeforeZimbraParsing(original);
    List<MPartInfo> parts = Mime.getParts(original);
    boolean isTnefEmail = false;
    for (MPartInfo part : parts) {
      MimePart mimePart = part.getMimePart();
      String contentType = part.getContentType();
      boolean isAttachment = false;
      // Parts with no content type cannot be classified and are dropped.
      if (contentType == null || contentType.isEmpty()) {
        continue;
      }
      // Only the disposition decides the attachment flag; a part with no disposition counts as
      // body content.
      if (part.getDisposition() != null) {
        isAttachment = part.getDisposition().startsWith("attachment");
      }
      contentType = contentType.toLowerCase();

      // Multipart containers are skipped because their children appear as their own entries in the
      // flattened list.
      if (
          contentType.contains("x-zimbra")
              || contentType.startsWith("multipart")
      ) {
        continue;
      }

      // Once a TNEF part has been seen, later text/html parts are dropped and text parts flagged
      // as attachments are still read as body text, so this depends on part order.
      if (contentType.contains("tnef")) {
        isTnefEmail = true;
        continue;
     }

      // For example, if "2" is recorded as a message/rfc822 part, then "2.1" starts with "2" and
      // is skipped by the loop below.
      String partId = mNestedPartIdExtractor.getPartId(part);
      boolean isSubMessagePart = false;

      for (String subMessagePartId : subMessagesId) {
        if (partId.startsWith(subMessagePartId)) {
          isSubMessagePart = true;
          break;
        }
      }

      if (isSubMessagePart) {
        continue;
      }

      // The attached message is rebuilt on its own and added as one message/rfc822 attachment,
      // which replaces all of its inner parts.
      if (contentType.equals("message/rfc822")) {
        subMessagesId.add(partId);
        final Object content = part.getMimePart().getContent();
        final MimeMessage mimeMessage;
        if (content instanceof MimeMessage) {
          mimeMessage = (MimeMessage) content;
        } else if (content instanceof InputStream) {
          try {
            mimeMessage = new MimeMessage(null, (InputStream) content);
          } finally {
            ZEUtils.closeQuietly((InputStream) content);
          }
        } else {
          if (content == null) {
            continue;
          }
          ZELog.mobile.warn(
            "Unable to read attached email (internal type: "
              + content.getClass().getName() + ")"
          );
          continue;
        }
        // Non-message attachments of the nested message may be appended to this same attachments
        // list while the call runs (see recreateNestedMime).
        final MimeMessage subMimeMessage = recreateNestedMime(mimeMessage, deviceInfo, attachments);

        MimeBodyPart mimeBodyPart = new MimeBodyPart();
        mimeBodyPart.setContent(subMimeMessage, "message/rfc822");

        attachments.add(mimeBodyPart);
        continue;
      }

      // Delivery reports are recorded so that their children are skipped, and they add nothing
      // themselves.
      if (contentType.startsWith("message/delivery-status")) {
          subMessagesId.add(partId);
          continue;
      }

      // For TNEF mail the HTML body is dropped and only the plain text and calendar parts are
      // kept.
      if (isTnefEmail && contentType.contains("text/html")) {
        continue;
      }

      // The text is decoded with the part's charset and re-encoded below as UTF-8, so the rebuilt
      // parts all share one charset.
      if (isTextPart(contentType, isAttachment, isTnefEmail)) {
        InputStream stream = part.getMimePart().getInputStream();
        String text;
        try {
          text = readTextFromStream(stream, getCharset(part));
        } finally {
          ZEUtils.closeQuietly(stream);
        }
        MimeBodyPart bodyPart = new MimeBodyPart();
        // The original headers go onto the calendar part; the plain and HTML branches below create
        // new parts and do not use this one.
        copyHeaders(bodyPart, mimePart);

        // For example, name "invite.ics" and no method give "text/calendar; name=\"invite.ics\";
        // method=REQUEST". substring(5) drops "text/" because setText takes only the subtype.
        if ("text/calendar".equals(contentType)) {
          String contentTypeName = part.getContentTypeParameter("name");
          String method = StringUtils.defaultIfEmpty(part.getContentTypeParameter("method"), "REQUEST");
          contentType = contentType + (contentTypeName != null ? "; name=\"" + contentTypeName + "\"" : "") + "; method=" + method;
          bodyPart.setText(text, "utf-8", contentType.substring(5, contentType.length()));
          calendarPart = new Optional<>(bodyPart);
        } else if ("text/plain".equals(contentType)) {

          // A second plain-text body is appended after a blank line, so several text parts become
          // one body; HTML bodies are joined with "<br><br>" the same way.
          if (plainTextPart.hasValue()) {
            plainTextPart.getValue().setText((String) plainTextPart.getValue().getContent() + "\n\n" + text,
                    "UTF-8", "plain");
          } else {
            plainTextPart = Optional.of(new MimeBodyPart());
            plainTextPart.getValue().setText(text, "UTF-8", "plain");
          }

        } else if ("text/html".equals(contentType)) {

          if (htmlTextPart.hasValue()) {
            htmlTextPart.getValue().setText((String) htmlTextPart.getValue().getContent() + "<br><br>" + text,
                    "UTF-8", "html");
          } else {
            htmlTextPart = Optional.of(new MimeBodyPart());
            htmlTextPart.getValue().setText(text, "UTF-8", "html");
          }

        }
      } else {
        // A missing Content-ID becomes the empty string, which also selects the attachment path
        // further down.
        String contentId = StringUtils.defaultString(mimePart.getContentID());
        // Skip parts whose Content-ID was already seen
        if (!contentId.isEmpty() && !contentIds.add(contentId)) {
          continue;
        }

        // Convert text attachments in generic attachments
        if ("text/plain".equals(contentType)) {
          // A text/plain part reaches here only when it is an attachment, and retyping it stops
          // clients from rendering it as a body.
          contentType = "application/octet-stream";
        }

        // The data handler set below already yields base64, so the part declares base64 and writes
        // the bytes unchanged.
        PreencodedMimeBodyPart preencodedPart = new PreencodedMimeBodyPart("base64");
        copyHeaders(preencodedPart, mimePart);
        // Quotes are removed before Q-encoding so that the value can be re-quoted once in the
        // header.
        String contentTypeName = StringUtils.defaultString(
                part.getContentTypeParameter("name")
        ).replaceAll("\"","");
        String completeContentType;
        if (!contentTypeName.isEmpty()) {
          contentTypeName = mQCodec.encode(contentTypeName);
          completeContentType = contentType + ";\n name=\"" + contentTypeName + "\"";
        } else if (contentId.isEmpty()) {
          completeContentType = contentType;
        } else {
          // With no name parameter, a name is taken from the Content-ID's part before '@'; for
          // example "<image001.png@01D2>" gives startIdx 1 and the name "image001.png".
          int idx = contentId.indexOf('@');
          if (idx != -1) {
            final int startIdx;
            if (contentId.charAt(0) == '<') {
              startIdx = 1;
            } else {
              startIdx = 0;
            }
            String name                 = contentId.substring(startIdx, idx);
            completeContentType = contentType + ";\n  name=\"" + name + "\"";
          } else {
            completeContentType = contentType;
          }
        }

        // A part with a Content-ID is treated as inline so it can be referenced from the HTML;
        // filterMimeData later moves unreferenced ones back to attachments.
        String contentDispotition;
        if (StringUtils.isEmpty(contentId)) {
          contentDispotition = "attachment";
        } else {
          contentDispotition = "inline";
        }

        String contentDispotitionName = StringUtils.defaultString(part.getDispositionParameter("filename"));
        if (!contentDispotitionName.isEmpty()) {
          final MimePart mimePartFile = part.getMimePart();
          // When isiOS() or isOutlook() is true and the raw header already carries "filename*",
          // that parameter is copied from its start to the end of the header, which keeps the
          // client's own encoding.
          if ((deviceInfo.isiOS() || deviceInfo.isOutlook()) && mimePartFile != null
            && mimePartFile.getHeader("Content-Disposition") != null
            && mimePartFile.getHeader("Content-Disposition").length > 0
            && mimePartFile.getHeader("Content-Disposition")[0] != null
            && mimePartFile.getHeader("Content-Disposition")[0].contains(FILENAME_WITH_STAR))
          {
            final String contentDisp = mimePartFile.getHeader("Content-Disposition")[0];
            contentDispotition = contentDispotition
              + "; "
              + "\r\n\t" + contentDisp.substring(contentDisp.indexOf(FILENAME_WITH_STAR));
          }
          else
          {
            // Otherwise the plain filename is stripped of quotes and Q-encoded before it is quoted
            // again in the header.
            contentDispotitionName = contentDispotitionName.replaceAll("\"","");
            contentDispotitionName = mQCodec.encode(contentDispotitionName);
            contentDispotition = contentDispotition
              + "; "
              + "\r\n\t"
              + "filename=\""
              + contentDispotitionName
              + "\"";
          }
        }

        DataHandler dataHandler;
        // The whole part body is read into memory here; SimpleDataHandler keeps the bytes until
        // the message is written.
        InputStream stream = part.getMimePart().getInputStream();
        try {
          byte[] content = IOUtils.toByteArray(stream);
          dataHandler = new SimpleDataHandler(
              content,
              (completeContentType)
          );
        } finally {
          ZEUtils.closeQuietly(stream);
        }
        preencodedPart.setDataHandler(dataHandler);
        // Parsing and reprinting through ContentDisposition gives a uniformly formatted header
        // value.
        String tokenizedDisposition = new ContentDisposition(contentDispotition).toString();
        if (StringUtils.isEmpty(contentId)) {
          preencodedPart.setHeader("Content-Disposition", tokenizedDisposition);
          attachments.add(preencodedPart);
        } else {
          preencodedPart.setHeader("Content-Disposition", tokenizedDisposition);
          inlineImages.add(preencodedPart);
        }
      }
    }
    // The buckets are returned raw; callers run filterMimeData to move unreferenced inline images
    // and to fill in missing text bodies.
    return new ExplodedMimeData(plainTextPart, htmlTextPart, inlineImages, calendarPart, attachments);
  }

  /**
   * Any exception is logged at debug level and dropped, so extraction continues with whatever
   * headers were normalized before the failure.
   */
  private void fixesBeforeZimbraParsing(MimeMessage original) {
    try {
      normalizeHeaders(original);
      fixesBeforeZimbraParsing(original.getContent());
    } catch (Exception e) {
      ZELog.mobile.debug(e.getMessage());
    }
  }

  @VisibleForTesting
  public void fixesBeforeZimbraParsingForTesting(MimeMessage original) throws Exception {
    normalizeHeaders(original);
    fixesBeforeZimbraParsing(original.getContent());
  }

  /**
   * Recursively normalizes the headers of every body part, going into nested multiparts and
   * attached messages.
   */
  private void fixesBeforeZimbraParsing(Object content) throws IOException, MessagingException {
    if (content instanceof BodyPart) {
      normalizeHeaders((BodyPart) content);
    }

    if(content instanceof MimeMultipart) {
      MimeMultipart mimeMultipart = (MimeMultipart) content;
        for(int idx = 0; idx < mimeMultipart.getCount(); idx++) {
          BodyPart part = mimeMultipart.getBodyPart(idx);
          normalizeHeaders(part);
          String subContentType = part.getContentType();
          // A part with no content type ends the scan of this multipart at once, so any later
          // sibling parts are not normalized.
          if (subContentType == null) return;

          // Nested multiparts are visited depth-first through their content.
          if (subContentType.startsWith("multipart")) {
            fixesBeforeZimbraParsing(part.getContent());
          }
          if (subContentType.contains("message/")) {
            Object subContent = part.getContent();
            if (subContent instanceof MimeMessage) {
              fixesBeforeZimbraParsing((MimeMessage) subContent);
            }
          }
        }
    }
  }

  /**
   * After the content-transfer normalization, this removes empty headers and removes
   * Content-Transfer-Encoding from multipart parts. It also rebuilds Content-Disposition into a
   * canonical form with quoted parameters.
   */
  private void normalizeHeaders(Part part) throws MessagingException {
    mContentTransferNormalizer.normalizeContentTransfer(part);

    String contentType = StringUtils.defaultIfEmpty(part.getContentType(), "").toLowerCase();
      Enumeration<Header> headerList = part.getAllHeaders();
      while (headerList.hasMoreElements()) {
        Header header = headerList.nextElement();

        // An empty header value is removed by name, which also removes any other headers with the
        // same name.
        if (StringUtils.isEmpty(header.getValue())) {
          part.removeHeader(header.getName());
        }

        //Multipart parts must not carry a Content-Transfer-Encoding header
        if (
            "Content-Transfer-Encoding".equalsIgnoreCase(header.getName())
            && contentType.contains("multipart")
        ) {
          part.removeHeader(header.getName());
        }

        // For example, "attachment; filename=report.pdf; size=" becomes "attachment;
        // filename=\"report.pdf\"": the empty size is dropped and the filename gets quotes.
        if ("Content-Disposition".equalsIgnoreCase(header.getName())) {
          // Splitting on ';' also cuts through a quoted value that contains ';', and tokens
          // without '=' after the first are not kept.
          List<String> tokens = Arrays.asList(header.getValue().split(";"));
          Iterator < String > iterator = tokens.iterator();
          StringBuilder disposition = new StringBuilder();

          while (iterator.hasNext()) {
            String token = iterator.next();
            // Only the first '=' splits, so a value that contains '=' stays whole.
            if (token.contains("=")) {
              String tokenData[] = token.split("=", 2);
              tokenData[1] = tokenData[1].trim();

              if (tokenData[1].isEmpty()) {
                continue;
              }

              if (!tokenData[1].startsWith("\"")) {
                tokenData[1] = "\"" + tokenData[1];
              }

              if (!tokenData[1].endsWith("\"")) {
                tokenData[1] = tokenData[1] + "\"";
              }

              if ("\"\"".equals(tokenData[1])) {
                continue;
              }

              disposition.append("; ")
                      .append(tokenData[0].trim())
                      .append("=")
                      .append(tokenData[1]);
            }
          }

          // The disposition type is guessed loosely, so a first token with "line" becomes inline
          // and one with "tach" becomes attachment. An unknown type removes the header entirely.
          if (tokens.get(0).toLowerCase().contains("line")) {
            part.setHeader(
              "Content-Disposition",
              "inline" + disposition.toString()
            );
          } else if (tokens.get(0).toLowerCase().contains("tach")) {
            part.setHeader(
              "Content-Disposition",
              "attachment" + disposition.toString()
            );
          } else {
            part.removeHeader(header.getName());
          }
        }
      }
  }

  private String decodeUrlEncodedHeader(String name, @Nullable String[] headers) {
    return name;
  }

  /**
   * A part counts as body text only for the plain, calendar and HTML types, and only when it is
   * not an attachment or the mail is TNEF.
   */
  private boolean isTextPart(String contentType, boolean isAttachment, boolean isTnefEmail) {
    return (isTnefEmail || !isAttachment) && ("text/plain".equals(contentType)
      || "text/calendar".equals(contentType)
      || "text/html".equals(contentType));
  }

  /**
   * Ensures that the result always has both a plain-text and an HTML body. It also turns every
   * inline image that the HTML never references into an ordinary attachment.
   */
  private ExplodedMimeData filterMimeData(ExplodedMimeData mimeData)
      throws MessagingException, IOException {
    Optional<MimeBodyPart> calendarPart      = mimeData.getCalendarPart();
    Optional<MimeBodyPart> plainTextPart     = mimeData.getPlainTextPart();
    Optional<MimeBodyPart> htmlTextPart      = mimeData.getHtmlTextPart();
    Collection<MimeBodyPart> inlineImages    = mimeData.getInlineImages();
    Collection<MimeBodyPart> attachments     = mimeData.getAttachments();

    // The iterator is used so that an image can be removed from the inline list while looping; for
    // example, the Content-ID "<logo@x>" is searched as "logo@x".
    for (Iterator<MimeBodyPart> it = inlineImages.iterator(); it.hasNext(); ) {
      MimeBodyPart part = it.next();
      String contentId = StringUtils.defaultString(part.getContentID());
      contentId = REMOVE_CONTENTID_BRACKETS.matcher(contentId).replaceAll("");
      // A plain substring search of the HTML text, so any occurrence of the ID counts as a
      // reference.
      if (htmlTextPart.hasValue() && htmlTextPart.getValue().getContent().toString().contains(contentId)) {
        continue;
      }
      attachments.add(part);
      part.setDisposition("attachment");
      it.remove();
    }

    // With no text body at all, the plain body becomes the first non-empty calendar event
    // description, or the empty string.
    if (! plainTextPart.hasValue() && ! htmlTextPart.hasValue()) {
      plainTextPart = Optional.of(new MimeBodyPart());
      String description = "";
      if (calendarPart.hasValue()) {
        MimeBodyPart calendarBody = calendarPart.getValue();
        Object content  = calendarBody.getContent();
        if (content != null) {
          InputStream in;
          if (content instanceof String) {
            in = new ByteArrayInputStream(((String) content).getBytes("UTF-8"));
          } else {
            in = (InputStream) content;
          }
          Calendar calendar = new Calendar(in);
          if(calendar.hasEvents()) {
            // Each event overwrites the description until a non-empty one is found, so if all are
            // empty the last (empty) value is kept.
            for (CalendarEvent event : calendar.getEvents()) {
              description = event.getDescription();
              if(!description.isEmpty()) {
                break;
              }
            }
          }
        }
      }
      plainTextPart.getValue().setText(description, "UTF-8", "plain");
    }

    // Reached only when HTML exists and plain text does not, because the block above always sets
    // plain text when both are missing.
    if (! plainTextPart.hasValue()) {
      plainTextPart = Optional.of(new MimeBodyPart());
      String plainText = mHtmlParser.HTML2plainText((String) htmlTextPart.optValue(new MimeBodyPart()).getContent());
      plainTextPart.getValue().setText(plainText, "UTF-8", "plain");
    }

    // After this point both bodies exist, so buildMimeMessage always gets a plain part and an HTML
    // part.
    if (! htmlTextPart.hasValue()) {
      htmlTextPart = Optional.of(new MimeBodyPart());
      String html = mPlainTextParser.plainText2HTML((String) plainTextPart.optValue(new MimeBodyPart()).getContent());
      htmlTextPart.getValue().setText(html, "UTF-8", "html");
    }

    return new ExplodedMimeData(plainTextPart, htmlTextPart, inlineImages, calendarPart, attachments);
  }

  /**
   * Decodes the whole stream into a String, using the JDK decoder when the charset is supported
   * and AlbiteStreamReader otherwise.
   */
  private String readTextFromStream(InputStream stream, String charset) throws IOException {
    Reader reader;
    if (Charset.isSupported(charset)) {
      reader = new InputStreamReader(stream, charset);
    } else {
      reader = new AlbiteStreamReader(stream, charset);
    }

    StringBuilder sb     = new StringBuilder(1024);
    char[]        buffer = new char[1024];

    // Reads in 1024-character chunks until read returns zero or less, which covers end of stream.
    for (;;) {
      int len = reader.read(buffer);
      if (len <= 0) {
        break;
      }
      sb.append(buffer, 0, len);
    }

    return sb.toString();
  }

  /**
   * Takes the Content-Type charset parameter, otherwise the first raw header line beginning with
   * "charset=", and then maps the result through getAppropriateCharset.
   */
  private String getCharset(MPartInfo part) throws MessagingException {
    String charset = part.getContentTypeParameter("charset");
    if (charset == null) {
      Enumeration headers = part.getMimePart().getAllHeaderLines();
      while (headers.hasMoreElements()) {
        String header = (String) headers.nextElement();
        if (header.startsWith("charset=")) {
          charset = header.substring(header.indexOf("=") + 1);
          break;
        }
      }
    }
    return getAppropriateCharset(charset);
  }

  /**
   * Maps a declared charset to a decoder name. Null or empty gives "utf-8". For example,
   * "\"ISO-8859-1\"" is lowercased and unquoted to "iso-8859-1" and returned when the JDK supports
   * it.
   */
  private String getAppropriateCharset(String encoding) {
    if (encoding == null || encoding.isEmpty()) {
      return "utf-8";
    }

    // Quotes and line breaks are removed because header values may keep them around or inside the
    // name.
    encoding = (encoding
      .toLowerCase()
      .replaceAll("['\"\n\r]+", "")
    );
    // Keeps only the leading run of name characters, so trailing text after the name is dropped.
    Pattern pattern = Pattern.compile("([0-9a-zA-Z+-:_.]+).*");
    Matcher match = pattern.matcher(encoding);
    if (match.matches()) {
      encoding = match.group(1);
    }

    try {
      // gb2312 is widened to its superset gb18030 so that characters outside gb2312 still decode.
      if(encoding.equals("gb2312")) {
        encoding = "gb18030";
      }
      if (Charset.isSupported(encoding)) {
        return encoding;
      }
    } catch (IllegalCharsetNameException e) {
      ZELog.mobile.warn(ZEUtils.exceptionToStringStripSensitiveData(e));
    }

    // For unsupported names, a prefix match in either direction against the Albite alias families
    // returns that family's first name; with no match the result is "utf-8".
    for (String[] encodingFamily : Encodings.ALIASES) {
      for (String alias : encodingFamily) {
        if (alias.startsWith(encoding) || encoding.startsWith(alias)) {
          return encodingFamily[0];
        }
      }
    }

    return "utf-8";
  }

  /**
   * Copies every header from src to dst except the content type, content encoding and Received
   * headers. The content headers are dropped because the caller sets its own.
   */
  private void copyHeaders(Part dst, Part src) throws MessagingException, UnsupportedEncodingException {
    Enumeration<Header> headerEnum = src.getAllHeaders();
    while (headerEnum.hasMoreElements()) {
      Header header = headerEnum.nextElement();
      String value  = header.getValue();
      String name   = header.getName();
      //Content-Type, Content-Encoding and Received headers are not copied
      if (name.equalsIgnoreCase("content-type")
          || name.equalsIgnoreCase("content-encoding")
          || name.equals("Received")
          ) {
        continue;
      }

      // Doubled quotes are removed from every value; for example, filename="" becomes filename=.
      dst.addHeader(name, value.replaceAll("\"\"", ""));
    }
  }

  /**
   * Expects one or more paths and exits with status 1 when none are given; any failure is rethrown
   * as a RuntimeException.
   */
  public static void main(String[] args) {
    // Debugging entry point: runs the simplifier over the given email files and directories
    try {

      if (args.length < 1) {
        System.out.printf("Syntax: <path|file> [...]\n");
        System.exit(1);
      }

      // Sets JavaMail to lenient parsing (non-strict decoding, ignored base64 errors, empty
      // multiparts allowed) so that malformed files are read rather than rejected.
      System.setProperty("mail.mime.decodetext.strict",       "false");
      System.setProperty("mail.mime.encodefilename",          "true");
      System.setProperty("mail.mime.charset",                 "utf-8");
      System.setProperty("mail.mime.base64.ignoreerrors",     "true");
      System.setProperty("mail.mime.ignoremultipartencoding", "false");
      System.setProperty("mail.mime.multipart.allowempty",    "true");

      AtomicInteger counter  = new AtomicInteger(0);
      MimeSimplifier simplifier = new MimeSimplifier(
        new NestedPartIdExtractor(),
        new HtmlParser(),
        new PlainTextParser(),
        new ContentTransferNormalizer()
      );
      ZxVFS vfs = new BlockingFS(new AbsolutePath("/"));
      for (String pathStr : args) {
        // Each argument is resolved relative to the root of a filesystem mounted at "/".
        RelativePath path       = new AbsolutePath(pathStr).toRelative();
        Directory    directory  = vfs.getRoot().resolveDirectory(path);
        Iterator<Node> nodesIterator = directory.iterator().syncAndGet();
        // A directory with entries is processed recursively; anything else, including an empty
        // directory, is opened as a single file.
        if (nodesIterator.hasNext()) {
          convertEmailDirectory(directory, counter, System.currentTimeMillis(), simplifier);
        } else {
          convertEmail(vfs.getRoot().resolveFile(path), simplifier);
        }
      }

      System.exit(0);
    } catch (Throwable e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Lists each part as "id => content type and Java class", with two spaces of indent per dot in
   * the id; for example, "1.2.1" has two dots and gets four spaces.
   */
  public static String printMimeHierarchy(MimeMessage mimeMessage) throws IOException, MessagingException {
    try {
      NestedPartIdExtractor nestedPartIdExtractor = new NestedPartIdExtractor();
      StringBuilder sb = new StringBuilder(1024);
      for (MPartInfo part : Mime.getParts(mimeMessage)) {
        String partId = nestedPartIdExtractor.getPartId(part);
        // Counts the dots by comparing the id's length before and after removing them.
        int num_points = partId.length() - partId.replaceAll("[.]", "").length();
        for (int n = 0; n < num_points; n++) {
          sb.append("  ");
        }
        String content;
        try {
          // Falls back to the input stream's class when getContent fails, and to "Object" when
          // that fails as well.
          content = part.getMimePart().getContent().getClass().getSimpleName();
        } catch (Throwable ex) {
          try {
            InputStream inputStream = part.getMimePart().getInputStream();
            content = inputStream.getClass().getSimpleName();
            ZEUtils.closeQuietly(inputStream);
          } catch (Throwable ign) {
            content = Object.class.getSimpleName();
          }
        }

        sb.append(String.format("%s => %s %s\n", partId, part.getContentType(), content));
      }
      return sb.toString();
    } catch (Exception ex) {
      return "Broken: " + ex.getMessage();
    }
  }

  /**
   * Walks the directory tree depth-first, converting every file of at most 20 MiB and sharing one
   * counter and start time for the progress output.
   */
  private static void convertEmailDirectory(Directory        directory,
                                            AtomicInteger    counter,
                                            long             startTime,
                                            MimeSimplifier mimeSimplifier)
    throws MessagingException, VfsError
  {
    Iterator<Node> nodesIterator = directory.iterator().syncAndGet();
    while (nodesIterator.hasNext()) {
      Node node = nodesIterator.next();
      if (node.isDirectory()) {
        convertEmailDirectory(node.getDirectory(), counter, startTime, mimeSimplifier);
        continue;
      }

      // 20 × 1024 × 1024 = 20,971,520 bytes; larger files are skipped without being counted.
      final long max_size = 20L * 1024 * 1024;
      if (node.getFile().size().syncAndGet() > max_size) {
        continue;
      }

      convertEmail(node.getFile(), mimeSimplifier);
      // Progress is printed every 20 converted files, and only once some time has passed, to avoid
      // a division by zero.
      if (counter.incrementAndGet() % 20 == 0) {
        float elapsed = (System.currentTimeMillis() - startTime)/1000.0f;
        if (elapsed > 0) {
          System.out.printf("\rElapsed: %.2f(s), email: %d, email/sec: %f     ",
            elapsed, counter.get(), counter.get()/ elapsed);
        }
      }
    }
  }

  /**
   * Parses one file, gunzipping it when needed, rebuilds it, and serializes it to a discarding
   * stream so that every part is fully encoded. Failures are printed with the file path and do not
   * stop the run.
   */
  private static void convertEmail(File file, MimeSimplifier mimeSimplifier) {
    try {
      MimeMessage mimeMessage;
      InputStream stream = null;
      try {
        stream = new BufferedInputStream(file.openInputStreamWrapper());
        // mark and reset let the two magic bytes be checked without consuming them from the
        // parser's input.
        stream.mark(2);
        byte[] magic = new byte[2];
        stream.read(magic);
        stream.reset();
        if (Arrays.equals(magic, GZIP_MAGIC)) {
          stream = new GZIPInputStream(stream);
        }
        mimeMessage = new MimeMessage(null, stream);
      } finally {
        ZEUtils.closeQuietly(stream);
      }
      MimeMessage fixedMimeMessage = mimeSimplifier.createFixedMime(new StubDeviceRequestInfo(),  mimeMessage);
      // Writing forces the lazy data handlers and encoders to run, so encoding errors show up
      // here.
      fixedMimeMessage.writeTo(new NullOutputStream());
      Thread.yield();
    } catch (Throwable ex) {
        // Single quotes in the path are escaped so the quoted path in the message stays
        // unambiguous.
        System.err.printf("\nBROKEN: '%s'\n", file.getPath().toString().replaceAll("'", "\\'"));
        System.err.print(ZEUtils.exceptionToString(ex));
    }
  }
}
