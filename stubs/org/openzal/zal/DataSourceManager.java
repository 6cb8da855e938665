/*
 * Stand-in for the host mail server's ZAL layer: the host's DataSourceManager.
 */
package org.openzal.zal;

public class DataSourceManager {
}
