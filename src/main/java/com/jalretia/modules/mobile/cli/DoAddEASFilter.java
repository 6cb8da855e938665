/*
 * Describes the command that adds an EAS version filter, a rule matched against a device's user
 * agent. Only the schema and the help text are defined. There is no exec override, so execution
 * relies on the one inherited from ZxMobileCommand. The parsed values go under the request keys
 * type, rule, mode, easversions and blocking.
 */
package com.jalretia.modules.mobile.cli;

import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.datatypes.ZxMultipleChoice;

public class DoAddEASFilter extends ZxMobileCommand {

  public DoAddEASFilter(ZxCommand parent) {
    super(parent);
  }

  @Override
  public ZxCLIParameter[] getSchema() {
    // How the rule text is read depends on the type. The examples pair contains with plain text
    // and and with comma-joined key=value conditions. easversions is parsed as a string array,
    // given as 2.5,12.0,14.1 in the usage text. Only blocking is optional. Per the usage text, a
    // blocking filter stops the evaluation of any later filters.
    return new ZxCLIParameter[]{
        new ZxCLIParameter("type", "type", true, ZxMultipleChoice.class)
            .setExample("and|or|regex|contains|account|domain"),
        new ZxCLIParameter("parameter", "rule", true, String.class)
            .setExample("text|people@example.com|account=example@ff.com,contains=android"),
        new ZxCLIParameter("mode", "mode", true, ZxMultipleChoice.class)
            .setExample("add|subtract|fixed|limit"),
        new ZxCLIParameter("easversions", "easversions", true, String[].class),
        new ZxCLIParameter("blocking", "blocking", false, Boolean.class)
            .setExample("true|false")
    };
  }

  @Override
  public String getDescription() {
    return "Adds a rule to specify which Exchange Active Sync versions can be used with a user"
        + " agent";
  }

  @Override
  public String getCommandName() {
    return "doAddEASFilter";
  }

  @Override
  public String getUsageExample() {
    return 
"""
zxsuite mobile doAddEASFilter contains android fixed 2.5,12.0,14.1
Adds a protocol filter that will restrict the pool of available EAS versions to 2.5, 12.0 and 14.1 if the user agent name
contains the string 'android'.

zxsuite mobile doAddEASFilter and account=user@example.com,contains=android fixed 14.1 blocking true
Adds a protocol filter that will restrict the pool of available EAS versions to 14.1 if the user agent name
contains the string 'android' only for user@example.com. No more EAS filters will be evaluated after this one due to the 'blocking' directive.""";
  }
}
