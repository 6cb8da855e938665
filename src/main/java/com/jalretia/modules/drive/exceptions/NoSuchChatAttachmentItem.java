package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;

/**
 * No drive node is the attachment of this chat message.
 */
public class NoSuchChatAttachmentItem extends DriveError {

  public NoSuchChatAttachmentItem(String conversationId, String messageId) {
    super(SeverityLevel.WARNING, DriveErrorCodes.NO_SUCH_CHAT_ATTACHMENT_ITEM);
    setDetail("conversationId", conversationId);
    setDetail("messageId", messageId);
  }
}
