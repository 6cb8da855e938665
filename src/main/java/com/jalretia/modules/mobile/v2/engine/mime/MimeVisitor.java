/*
 * Walks a message depth first. It reports each container to visitNode and each leaf to visit,
 * together with its depth, where the message itself is depth 0.
 */
package com.jalretia.modules.mobile.v2.engine.mime;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

/**
 * Walks the tree of a MIME message depth first, telling its MimeVisit about every part with its
 * depth.
 */
public class MimeVisitor
{
  private final MimeVisit mMimeVisit;

  public MimeVisitor(MimeVisit mimeVisit)
  {
    mMimeVisit = mimeVisit;
  }

  public void visit(MimeMessage message) throws MessagingException, IOException
  {
    visit(message, 0);
  }

  private void visit(Part part, int level) throws MessagingException, IOException
  {
    String contentType = part.getContentType();
    // Content is fetched only for multipart and message/rfc822 parts, so leaves are not decoded
    // here. A part of those types whose content is neither a Multipart nor a MimeMessage is
    // reported as a leaf.
    Object content = part.isMimeType("multipart/*") || part.isMimeType("message/rfc822") ? part.getContent() : null;
    if (content instanceof Multipart)
    {
      mMimeVisit.visitNode(contentType, level);
      Multipart multipart = (Multipart) content;
      for (int i = 0; i < multipart.getCount(); i++)
      {
        BodyPart child = multipart.getBodyPart(i);
        visit(child, level + 1);
      }
    }
    else if (content instanceof MimeMessage)
    {
      // An attached message is reported as a node, and then its own root is visited one level
      // deeper. For a multipart/mixed holding a text/plain part and an attached text-only message,
      // the calls are visitNode 0, visit 1, visitNode 1, visit 2.
      mMimeVisit.visitNode(contentType, level);
      visit((MimeMessage) content, level + 1);
    }
    else
    {
      mMimeVisit.visit(part, contentType, level);
    }
  }
}
