package com.jalretia.modules.mobile.v2.engine.mime;

import javax.mail.Part;

/**
 * Called by MimeVisitor for each part of a message: visitNode for a container (multipart or
 * attached message), visit for a leaf.
 */
public interface MimeVisit
{
  void visit(Part part, String contentType, int level);

  void visitNode(String contentType, int level);
}
