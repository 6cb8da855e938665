/*
 * Stand-in for the host mail server's ZAL layer: the host's DataSourceType.
 */
package org.openzal.zal;

public class DataSourceType {
}
