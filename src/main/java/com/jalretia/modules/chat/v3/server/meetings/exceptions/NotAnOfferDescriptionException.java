/*
 * Unchecked exception with a fixed message and no arguments, stating that a session description is
 * not an offer.
 */
package com.jalretia.modules.chat.v3.server.meetings.exceptions;

public class NotAnOfferDescriptionException extends RuntimeException {

  public NotAnOfferDescriptionException() {
    super("session description is not an offer");
  }
}
