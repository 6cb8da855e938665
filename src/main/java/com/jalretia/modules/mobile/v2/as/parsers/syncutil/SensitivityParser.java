/*
 * Reads a Sensitivity integer and converts it with TaskDataParser.toSensitivity, so this parser
 * and TaskDataParser share one mapping.
 */
package com.jalretia.modules.mobile.v2.as.parsers.syncutil;

import com.jalretia.modules.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

import org.openzal.zal.calendar.Sensitivity;

/**
 * Reads Sensitivity: 0 normal, 1 personal, 2 private, 3 confidential.
 */
public class SensitivityParser
{
  public Sensitivity parse(ASWbxmlParser parser) throws IOException
  {
    return TaskDataParser.toSensitivity(parser.readInt());
  }
}
