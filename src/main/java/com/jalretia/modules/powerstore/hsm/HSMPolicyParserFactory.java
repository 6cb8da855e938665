/*
 * Guice assisted-inject factory: create passes its arguments to HSMPolicyParser's injected
 * constructor, which takes its Clock from the injector.
 */
package com.jalretia.modules.powerstore.hsm;

import com.google.inject.assistedinject.Assisted;

import java.util.Locale;

import org.joda.time.DateTimeZone;

public interface HSMPolicyParserFactory {
  HSMPolicyParser create(
      @Assisted DateTimeZone dateTimeZone,
      @Assisted Locale locale,
      @Assisted("dateFieldName") String dateFieldName,
      @Assisted("sizeFieldName") String sizeFieldName,
      @Assisted HSMPolicyParser.TimeConverter timeConverter,
      @Assisted HSMPolicyParser.TrashFilterProvider trashFilterProvider);
}
