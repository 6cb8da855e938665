/*
 * Deprecated command that sets one module property through a setPublicProperties request. It
 * accepts exactly two arguments, a name and a value, and prints usage for any other count. It
 * prints the formatted reply and always returns 0.
 */
package com.jalretia.zxcli.common;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;
import com.jalretia.zxcli.help.ZxDefaultHelpGenerator;
import com.jalretia.zxcli.utils.ZxSyntaxGenerator;

@Deprecated
public abstract class SetCommand extends ZxCommand implements DeprecatedCommand {

    public SetCommand(ZxCommand parent) {
        super(parent);
    }

    @Override
    public ZxCLIParameter[] getSchema() {
        return new ZxCLIParameter[] {
                new ZxCLIParameter("property_name", "propertyName", true, String.class),
                new ZxCLIParameter("property_value", "propertyValue", true, String.class)
        };
    }

    @Override
    public int exec(String[] args) throws Exception {
        // Only the too-many case prints an error line. Both wrong-count cases print syntax and
        // help and exit with 0, so scripts cannot tell misuse from success by the exit code.
        if (args.length > 2) {
            // Setting multiple properties
            System.err.println("command setProperty can set one property at a time\n");
            System.out.println(
                    (new ZxSyntaxGenerator(this)).getSyntax() + "\n" +
                            (new ZxDefaultHelpGenerator(this)).getHelp()
            );
            return 0;
        } else if (args.length < 2) {
            // Request is not properly formatted.
            System.out.println(
                    (new ZxSyntaxGenerator(this)).getSyntax() + "\n" +
                            (new ZxDefaultHelpGenerator(this)).getHelp()
            );
            return 0;
        }

        // The warning is printed only once the argument count is valid.
        System.out.println(isDeprecatedWarningExtended());

        String property = args[0];
        // Only the value is lowercased, so "Maxsize True" is sent as Maxsize=true with the name
        // unchanged.
        String value = args[1].toLowerCase();

        JSONObject request = new JSONObject();
        request.put("module", getModuleName());
        request.put("action", "setPublicProperties");
        // properties carries a single name/value pair, matching the one-at-a-time rule above.
        request.put("properties", new JSONObject().put(property, value));

        JSONObject info = getCommandExecutor().doRequest(request, getHost());

        String out;

        out = (new ZxResponseFormatter().format(info, isJSONOutput()));

        System.out.println(out);
        return 0;
    }

    @Override
    public String getCommandName() {
        return "setProperty";
    }

    @Override
    public String getDescription() {
        return "Set configuration property    " + isDeprecatedWarning();
    }

    @Override
    public String isDeprecatedWarning() {
        // ANSI escape codes color the text yellow and then reset the terminal attributes.
        return "\033[33mWarning: this command is deprecated\033[0m"; //yellow colored text
    }

    @Override
    public String isDeprecatedWarningExtended() {
        return "\033[33mWarning: this command is deprecated\033[0m\n" +
                "use instead:\n" +
                "   zxsuite config server {set|get|empty} {serverName} [attr1 value1 [attr2 value2...]]\n";
    }
}
