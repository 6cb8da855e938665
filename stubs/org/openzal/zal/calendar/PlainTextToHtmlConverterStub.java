/* Stand-in for the host mail server's ZAL layer: PlainTextToHtmlConverterStub. */
package org.openzal.zal.calendar;

public class PlainTextToHtmlConverterStub
{
}
