/*
 * Stand-in for the host mail server's ZAL layer: the host's DomainStatus.
 */
package org.openzal.zal;

public class DomainStatus {
}
