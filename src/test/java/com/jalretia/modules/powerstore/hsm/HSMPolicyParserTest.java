/*
 * Parses HSM policy strings with a parser fixed to UTC and the US locale, with "date" and "size"
 * as its field names, and checks the filter objects it returns.
 */
package com.jalretia.modules.powerstore.hsm;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.openzal.zal.lib.ActualClock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class HSMPolicyParserTest
{
  private final HSMPolicyParser mParser = new HSMPolicyParser(ActualClock.sInstance, DateTimeZone.UTC, Locale.US,
    "date", "size", new HSMPolicyParser.TrashFilterProvider() {});

  @Test
  void aSizeInKBWrittenAsKbCountsKilobytes()
  {
    // 2kB parses as 2 × 1024 = 2048 with the greater-than modifier.
    assertEquals(Collections.singletonList(new HSMPolicyParser.FilterSize(HSMPolicyParser.Modifier.GT, 2048, "size")),
      mParser.parsePolicy("size:>2kB"));
  }

  @Test
  void anUpperCaseDateKeywordGivesTheDayWindow()
  {
    // The keyword is written in upper case and must still be recognised as the date field.
    List<QueryToken> filters = mParser.parsePolicy("DATE:-1day");
    HSMPolicyParser.FilterDate filter = (HSMPolicyParser.FilterDate) filters.get(0);
    assertNotNull(filter.getLower());
    // A one-day window spans 24 × 3600 × 1000 = 86,400,000 ms between its lower and upper bounds.
    assertEquals(24L * 3600 * 1000, filter.getUpper() - filter.getLower());
  }
}
