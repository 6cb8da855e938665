/*
 * Exercises the default argument parser and a full command run. A fixed schema of one mandatory
 * and four optional parameters is applied to argument arrays. The tests check how each value lands
 * in the request JSON under its request key, and which error each kind of bad input raises. A
 * two-level command tree with a scripted executor then shows exec sending the parsed request,
 * asking for the started operation's exit code because sync is on, and returning that code. The
 * syntax line generated for the same command is checked as well.
 */
package com.jalretia.zxcli.parsing;

import com.jalretia.lib.Error.AtLeastOneOptionalParameterIsRequiredError;
import com.jalretia.lib.Error.InvalidArgumentTypeError;
import com.jalretia.lib.Error.InvalidDateError;
import com.jalretia.lib.Error.MandatoryParametersMissingError;
import com.jalretia.lib.Error.MissingValueForParameterError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIExitStatus;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxEmail;

import com.jalretia.zxcli.executors.ZxCommandExecutor;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ZxDefaultParserTest
{
  /**
   * Each entry pairs the name typed on the command line with the key written into the request, a
   * mandatory flag and the value type. Only "action" is mandatory, so it is the one positional
   * argument.
   */
  private static final ZxCLIParameter[] sSchema = {
    new ZxCLIParameter("action", "command", true, String.class).setExample("start"),
    new ZxCLIParameter("notifications", "notificationMails", false, ZxEmail[].class),
    new ZxCLIParameter("deep", "isDeep", false, Boolean.class),
    new ZxCLIParameter("threshold", "readErrorThreshold", false, Integer.class),
    new ZxCLIParameter("date", "date", false, Date.class)
  };

  /**
   * Fills an empty request through applySchema, so each test sees exactly the keys the parser
   * wrote.
   */
  private static JSONObject parse(ZxParser parser, String... args) throws Exception
  {
    JSONObject request = new JSONObject();
    parser.applySchema(request, args);
    return request;
  }

  @Test
  void mandatoryArgumentsArePositionalAndOptionalOnesComeAsNamedPairs() throws Exception
  {
    // The option name "DEEP" is accepted although the schema spells it in lower case, and the
    // comma-separated notifications value becomes a two-element array.
    JSONObject request = parse(new ZxDefaultParser(sSchema),
      "start", "DEEP", "true", "notifications", "a@example.com,b@example.com", "threshold", "3");

    assertEquals("start", request.getString("command"));
    assertEquals(true, request.getBoolean("isDeep"));
    assertEquals(3, request.getInt("readErrorThreshold"));
    assertEquals(2, request.getJSONArray("notificationMails").length());
    assertEquals("b@example.com", request.getJSONArray("notificationMails").getString(1));
  }

  @Test
  void syntaxErrorsOfTheArguments()
  {
    ZxDefaultParser parser = new ZxDefaultParser(sSchema);

    // With no arguments at all, the mandatory action is absent.
    assertThrows(MandatoryParametersMissingError.class, () -> parse(parser));
    // An option name given as the last argument has no value after it.
    assertThrows(MissingValueForParameterError.class, () -> parse(parser, "start", "deep"));
    // An option name that is not in the schema is reported as an invalid argument type, as are a
    // boolean other than true or false and an integer that is not a number.
    assertThrows(InvalidArgumentTypeError.class, () -> parse(parser, "start", "colour", "red"));
    assertThrows(InvalidArgumentTypeError.class, () -> parse(parser, "start", "deep", "maybe"));
    assertThrows(InvalidArgumentTypeError.class, () -> parse(parser, "start", "threshold", "three"));
    // Dates must follow the dd/MM/yyyy HH:mm:ss pattern shown in the syntax line, so an ISO-style
    // date is rejected.
    assertThrows(InvalidDateError.class, () -> parse(parser, "start", "date", "2024-01-01"));
    // This parser variant also needs at least one optional parameter after the positional one.
    assertThrows(AtLeastOneOptionalParameterIsRequiredError.class,
      () -> parse(new AtLeastOneOptionalParametersParser(sSchema), "start"));
  }

  /**
   * A leaf command with the test schema under a root named "zxsuite".
   */
  private static class TestCommand extends ZxCommand
  {
    TestCommand(ZxCommand parent)
    {
      super(parent);
    }

    @Override
    public String getModuleName()
    {
      return "ZxBackup";
    }

    @Override
    public String getCommandName()
    {
      // The same class serves as both root and leaf. With no parent it names itself "zxsuite",
      // which becomes the first word of the syntax line.
      return getParentCommand() == null ? "zxsuite" : "doSmartScan";
    }

    @Override
    public String getDescription()
    {
      return "test";
    }

    @Override
    public ZxCLIParameter[] getSchema()
    {
      return sSchema;
    }
  }

  @Test
  void aCommandSendsItsRequestAndWithSyncEndsWithTheOperationsExitCode() throws Exception
  {
    List<JSONObject> requests = new ArrayList<>();
    String operationId = UUID.randomUUID().toString();
    ZxCommand root = new TestCommand(null);
    // Sync and the executor are set on the root only. The child built below records its requests
    // in this executor, so the test relies on the child reaching both through its parent.
    root.setSyncRequested(true);
    root.setCommandExecutor(new ZxCommandExecutor()
    {
      @Override
      public JSONObject doRequest(JSONObject request, String host)
      {
        requests.add(request);
        // Answers depend on the action: the command's own action returns an operation id,
        // getExitCode returns the text "Failed", and any other action gets ok false with an error.
        switch (request.getString("action"))
        {
          case "doSmartScan":
            return new JSONObject().put("ok", true).put("response", new JSONObject().put("operationId", operationId));
          case "getExitCode":
            return new JSONObject().put("ok", true).put("response", new JSONObject().put("exitCode", "Failed"));
          default:
            return new JSONObject().put("ok", false).put("error", "not found");
        }
      }

      @Override
      public JSONObject doRequest(JSONObject request, String host, byte[] content)
      {
        return doRequest(request, host);
      }
    });
    ZxCommand command = new TestCommand(root);

    // Only the positional action and deep are given, so the other optional parameters stay out of
    // the request.
    int code = command.exec(new String[]{"start", "deep", "true"});

    // The text "Failed" from getExitCode is mapped to the Failed status, whose numeric code
    // becomes the return value of exec.
    assertEquals(ZxCLIExitStatus.Failed.code(), code);
    assertEquals("start", requests.get(0).getString("command"));
    assertEquals(true, requests.get(0).getBoolean("isDeep"));
    // The request right after the start request carries the operation id from the first answer.
    assertEquals(operationId, requests.get(1).getString("operationId"));
    assertEquals("getExitCode", requests.get(requests.size() - 1).getString("action"));
    // Mandatory parameters appear in braces with their example and optional ones in brackets. The
    // value hint depends on the type: true|false for Boolean, the date pattern for Date, and
    // "value" for the others.
    assertEquals("zxsuite doSmartScan {start} [notifications value] [deep true|false] [threshold value] [date \"dd/MM/yyyy HH:mm:ss\"]",
      new ZxSyntaxGenerator(command).getSyntax());
  }
}
