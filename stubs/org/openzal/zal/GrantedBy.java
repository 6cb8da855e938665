/*
 * Stand-in for the host mail server's ZAL layer: the host's GrantedBy.
 */
package org.openzal.zal;

public class GrantedBy {
}
