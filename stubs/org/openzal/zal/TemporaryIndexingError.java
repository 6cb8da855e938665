/* Stand-in for the host mail server's ZAL layer: TemporaryIndexingError. */
package org.openzal.zal;

public class TemporaryIndexingError
{
}
