/* Stand-in for the host mail server's ZAL layer: Folder. */
package org.openzal.zal;

public class Folder
{
}
