/*
 * Checks how ZxError values travel as JSON and come back: toJSON carries the code's name, and
 * ErrorCodes.buildError rebuilds an error with the same code, severity and message. The message is
 * built from the code's text together with the error's details.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.SeverityLevel;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

class ZxErrorTest
{
  @Test
  void errorTravelsAsJsonAndIsRebuiltWithCodeDetailsAndSeverity()
  {
    ZxError error = new BadParameterValue("level", "loud");
    error.setSeverity(SeverityLevel.WARNING);

    JSONObject json = error.toJSON();
    // The code travels as its name string, and buildError maps that name back to the same
    // ErrorCodes constant, hence the assertSame below.
    assertEquals("BAD_PARAMETER_VALUE", json.getString("code"));
    assertEquals("Bad parameter value: parameter level, value loud", error.getMessage());

    ZxError rebuilt = ErrorCodes.buildError(json);
    assertSame(ErrorCodes.BAD_PARAMETER_VALUE, rebuilt.getCode());
    assertEquals(SeverityLevel.WARNING, rebuilt.getSeverity());
    assertEquals(error.getMessage(), rebuilt.getMessage());
  }

  @Test
  void detailsNotNamedByTheMessageAreListedAndListsAreJoined()
  {
    ZxError error = new ZxError(ErrorCodes.INVALID_NUMBER)
      .setDetail("error", Arrays.asList("x1", "x2"))
      .setDetail("extra", 5);

    // A list given as a detail is stored as its items joined with ", ".
    assertEquals("x1, x2", error.getDetails().get("error"));
    // The "error" detail fills in the message text, while "extra" is not part of that text and is
    // appended in parentheses as name: value.
    assertEquals("Invalid number: x1, x2 (extra: 5)", error.getMessage());
    // A code name that is not known maps to UNKNOWN_ERROR instead of failing.
    assertSame(ErrorCodes.UNKNOWN_ERROR, ErrorCodes.fromString("NO_SUCH_CODE"));
  }

  @Test
  void targetTypeAndXmlParseErrorsTravelUnderTheirOwnCodes()
  {
    JSONObject target = new InvalidTargetTypeError("calresource").toJSON();
    assertEquals("INVALID_TARGET_TYPE", target.getString("code"));
    assertEquals("Invalid target type: type calresource", ErrorCodes.buildError(target).getMessage());

    // The cause's message becomes the text that follows the code's description.
    JSONObject xml = new UnableToParseXMLError(new Exception("unexpected end of file")).toJSON();
    assertEquals("UNABLE_TO_PARSE_XML", xml.getString("code"));
    assertEquals("Unable to parse XML: unexpected end of file", ErrorCodes.buildError(xml).getMessage());
  }
}
