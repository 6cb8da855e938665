/* Stand-in for the host mail server's ZAL layer: VolumeManager. */
package org.openzal.zal;

public class VolumeManager
{
}
