/*
 * A briefcase folder or document that the import could not delete. Both constructors record the
 * same details: the item's name under {item} and the cause's message under {details}, then chain
 * the cause.
 */
package com.jalretia.modules.drive.exceptions;

import com.tordara.jalretia.lib.log.SeverityLevel;
import org.openzal.zal.Document;
import org.openzal.zal.Folder;

/**
 * A briefcase item was imported but could not be deleted from the briefcase.
 */
public class DriveBriefcaseItemNotDeleted extends DriveError {

  public DriveBriefcaseItemNotDeleted(Folder folder, Throwable cause) {
    super(SeverityLevel.ERROR, DriveErrorCodes.DRIVE_BRIEFCASE_ITEM_NOT_DELETED);
    setDetail("item", folder.getName());
    // The cause must not be null, because its message is read here before initCause.
    setDetail("details", cause.getMessage());
    initCause(cause);
  }

  public DriveBriefcaseItemNotDeleted(Document document, Throwable cause) {
    super(SeverityLevel.ERROR, DriveErrorCodes.DRIVE_BRIEFCASE_ITEM_NOT_DELETED);
    setDetail("item", document.getName());
    setDetail("details", cause.getMessage());
    initCause(cause);
  }
}
