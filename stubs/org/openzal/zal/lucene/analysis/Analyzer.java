/* Stand-in for the host mail server's ZAL layer: Analyzer. */
package org.openzal.zal.lucene.analysis;

public class Analyzer
{
}
