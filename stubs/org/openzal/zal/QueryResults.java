/* Stand-in for the host mail server's ZAL layer: QueryResults. */
package org.openzal.zal;

public class QueryResults
{
}
