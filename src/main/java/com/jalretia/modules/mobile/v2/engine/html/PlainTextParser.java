package com.jalretia.modules.mobile.v2.engine.html;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Turns a plain text body into HTML that shows the same text: characters are escaped and line
 * breaks kept.
 */
public class PlainTextParser
{
  public String plainText2HTML(String plainText)
  {
    if (plainText == null)
    {
      return "<html><body></body></html>";
    }
    String escaped = StringEscapeUtils.escapeHtml4(plainText.replace("\r\n", "\n").replace('\r', '\n'));
    return "<html><body>" + escaped.replace("\n", "<br>\n") + "</body></html>";
  }
}
