/* Stand-in for the host mail server's ZAL layer: PlainTextToHtmlConverterStub, the converter of an
 * invite's plain-text description to HTML handed over where no own converter is at hand. */
package org.openzal.zal.calendar;

import com.jalretia.modules.mobile.v2.engine.html.PlainTextParser;

public class PlainTextToHtmlConverterStub extends PlainTextParser
{
}
