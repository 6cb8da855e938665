/*
 * Extends the log4j pattern parser with a %z conversion that prints the logging event's thread
 * name. Every other conversion character goes to the standard parser.
 */
package com.tordara.jalretia.lib.log;

import javax.annotation.Nonnull;

import org.apache.log4j.helpers.FormattingInfo;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class PatternParser extends org.apache.log4j.helpers.PatternParser {
  PatternLayout mLayout;
  PatternParser(String pattern, PatternLayout layout) {
    super(pattern);
    mLayout = layout;
  }

  @Override
  public void finalizeConverter(char c) {
    if(c == 'z') {
      addConverter(new MailboxPatternConverter(formattingInfo));
      // Resets the collected literal text so the characters already consumed for this conversion
      // are not later emitted as plain text.
      currentLiteral.setLength(0);
    } else {
      super.finalizeConverter(c);
    }
  }

  private static class MailboxPatternConverter extends PatternConverter {
    MailboxPatternConverter(FormattingInfo formattingInfo ) {
      super(formattingInfo);
    }

    public String convert(@Nonnull LoggingEvent event) {
      return event.getThreadName();
    }
  }
}
