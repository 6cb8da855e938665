/*
 * Stand-in for the host mail server's ZAL layer: the host's ZalExtensionController.
 */
package org.openzal.zal.extension;

public class ZalExtensionController {
}
