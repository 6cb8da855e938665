/*
 * Raised with INVALID_DOCUMENT and stores the document's text form as the "document" detail.
 */
package com.jalretia.lib.Error;

import org.w3c.dom.Document;

public class InvalidDocumentError extends ZxError {
    public InvalidDocumentError(String document) {
        super(ErrorCodes.INVALID_DOCUMENT);
        setDetail("document", document);
    }

    /**
     * Calls doc.toString(), so a null doc throws NullPointerException before the error is built.
     */
    public InvalidDocumentError(Document doc) {
        this(doc.toString());
    }
}
