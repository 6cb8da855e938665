/*
 * Base class for a cluster member that holds only its hostname.
 */
package com.jalretia.cluster.contracts

abstract class AbstractClusterMember(val mHostname: String) {
}
