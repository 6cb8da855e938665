/*
 * Stand-in for the host mail server's ZAL layer: the host's LicenseManager (host class named by the code).
 */
package com.zimbra.cs.license;

public class LicenseManager {
}
