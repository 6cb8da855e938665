/*
 * Operation-blocking error tied to the given operation and raised with INVALID_ZIMBRA_DIGEST; it
 * stores the digest argument under "digest" and the realDigest argument under "realDigest".
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.operations.ZEOperation;

public class InvalidZimbraDigestError extends OperationBlockingError {
    public InvalidZimbraDigestError(ZEOperation op, String digest, String realDigest) {
        super(op, ErrorCodes.INVALID_ZIMBRA_DIGEST);
        setDetail("digest", digest);
        setDetail("realDigest", realDigest);
    }
}
