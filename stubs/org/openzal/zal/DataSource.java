/*
 * Stand-in for the host mail server's ZAL layer: the host's DataSource.
 */
package org.openzal.zal;

public class DataSource {
}
