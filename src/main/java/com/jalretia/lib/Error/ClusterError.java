/*
 * Error with the CLUSTER_ERROR code, carrying free-text details and, in the second constructor, an
 * underlying cause.
 */
package com.jalretia.lib.Error;

public class ClusterError extends ZxError {
    public ClusterError(String message){
        super(ErrorCodes.CLUSTER_ERROR);
        this.setDetail("details", message);
    }

    public ClusterError(String message, Throwable cause){
        super(ErrorCodes.CLUSTER_ERROR);
        this.setDetail("details", message);
        // The cause is attached after construction through initCause, so getCause returns it.
        this.initCause(cause);
    }


}
