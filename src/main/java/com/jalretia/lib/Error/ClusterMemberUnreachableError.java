/*
 * Error with the CLUSTER_MEMBER_UNREACHABLE code, recording the unreachable server as a detail.
 */
package com.jalretia.lib.Error;

public class ClusterMemberUnreachableError extends ZxError {
    public ClusterMemberUnreachableError(String server) {
        super(ErrorCodes.CLUSTER_MEMBER_UNREACHABLE);
        setDetail("server", server);
    }
}
