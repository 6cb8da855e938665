package com.tordara.jalretia.lib.log;

import org.apache.log4j.helpers.PatternParser;

/**
 * log4j layout that understands the extra 'z' conversion character of this package's
 * PatternParser, in addition to the standard ones.
 */
public class PatternLayout extends org.apache.log4j.PatternLayout {
  public PatternLayout() {
    super();
  }

  public PatternLayout(String pattern) {
    super(pattern);
  }

  @Override
  protected PatternParser createPatternParser(String pattern) {
    return new com.tordara.jalretia.lib.log.PatternParser(pattern, this);
  }
}
