/*
 * Declares the "generate" leaf under the TOTP command: a required account plus nine optional
 * tuning parameters, each with a string default or an example. Two defaults come from constants on
 * OtpCreatorFactory and GenerateTotpHandler, so the help text follows those classes. The usage
 * line lists the parameters in schema order.
 */
package com.jalretia.modules.auth.cli.totp;

import com.jalretia.modules.auth.cli.SubCommand;
import com.jalretia.modules.auth.cli.TotpCommand;
import com.jalretia.modules.auth.handlers.totp.GenerateTotpHandler;
import com.jalretia.modules.auth.otp.OtpCreatorFactory;
import com.jalretia.zxcli.ZxCLIParameter;

public class GenerateTotpCommand extends SubCommand<TotpCommand> {

  public static final String COMMAND_NAME = "generate";
  public static final String PARAMETER_ACCOUNT = "account";
  public static final String PARAMETER_ALGORITHM = "algorithm";
  /**
   * Key for an optional pin whose schema default is the empty string.
   */
  public static final String PARAMETER_PIN = "pin";
  public static final String PARAMETER_SECRET_LENGTH = "secretLength";
  public static final String PARAMETER_PERIOD = "period";
  public static final String PARAMETER_DIGITS_LENGTH = "digitsLength";
  /**
   * Paired with pin_prepend below; both default to GenerateTotpHandler constants rendered with
   * String.valueOf.
   */
  public static final String PARAMETER_HUMAN_READABLE = "humanReadable";
  public static final String PARAMETER_PIN_PREPEND = "pinPrepend";
  public static final String PARAMETER_LABEL_PREFIX = "labelPrefix";
  public static final String PARAMETER_STATIC_CODE = "staticCode";

  public GenerateTotpCommand(TotpCommand parent) {
    super(parent);
  }

  @Override
  public String getDescription() {
    return "Generate a TOTP for the account";
  }

  @Override
  public String getCommandName() {
    return COMMAND_NAME;
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // Defaults are given as strings even for Integer and Boolean parameters. For example, secret
    // length 32, period 30 and digits 6 become "32", "30" and "6", and static code uses the
    // literal "12". The declared type class is what distinguishes them.
    return new ZxCLIParameter[]{
      new ZxCLIParameter(
        "account",
        PARAMETER_ACCOUNT,
        true,
        String.class
      ),
      new ZxCLIParameter(
        "algorithm",
        PARAMETER_ALGORITHM,
        false,
        String.class
      ).setDefaultValue(OtpCreatorFactory.DEFAULT_HASHING_ALGORITHM).setExample("SHA1|SHA256|SHA512"),
      new ZxCLIParameter(
        "pin",
        PARAMETER_PIN,
        false,
        String.class
      ).setDefaultValue(""),
      new ZxCLIParameter(
        "secret_length",
        PARAMETER_SECRET_LENGTH,
        false,
        Integer.class
      ).setDefaultValue(String.valueOf(32)).setExample("32"),
      new ZxCLIParameter(
        "period",
        PARAMETER_PERIOD,
        false,
        Integer.class
      ).setDefaultValue(String.valueOf(30)).setExample("30|60"),
      new ZxCLIParameter(
        "digits_length",
        PARAMETER_DIGITS_LENGTH,
        false,
        Integer.class
      ).setDefaultValue(String.valueOf(6)).setExample("6|8|10"),
      new ZxCLIParameter(
        "human_readable",
        PARAMETER_HUMAN_READABLE,
        false,
        Boolean.class
      ).setDefaultValue(String.valueOf(GenerateTotpHandler.DEFAULT_HUMAN_READABLE))
          .setExample("true|false"),
      new ZxCLIParameter(
        "pin_prepend",
        PARAMETER_PIN_PREPEND,
        false,
        Boolean.class
      ).setDefaultValue(String.valueOf(GenerateTotpHandler.DEFAULT_PIN_PREPEND))
          .setExample("true|false"),
      new ZxCLIParameter(
        "static_code",
        PARAMETER_STATIC_CODE,
        false,
        Integer.class
      )
          .setDefaultValue("12")
          .setExample("0|...|12|"),
      new ZxCLIParameter(
        "label_prefix",
        PARAMETER_LABEL_PREFIX,
        false,
        String.class
      ).setExample(
        String.format(
          "alphanumeric string (with dashes and underscores allowed) of length up to %s characters",
          20
        )
      )
    };
  }

  @Override
  public String getUsageExample() {
    // Mirrors the schema order exactly, from account through label_prefix. Braces mark the one
    // required parameter and angle brackets the optional ones, so adding a schema entry needs a
    // matching segment here.
    return getCommandWithAllParentsAsString()
      + " {account}"
      + " <algorithm>"
      + " <pin>"
      + " <secret_length>"
      + " <period>"
      + " <digits_length>"
      + " <human_readable>"
      + " <pin_prepend>"
      + " <static_code>"
      + " <label_prefix>";
  }
}
