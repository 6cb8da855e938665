/*
 * Deprecated command that asks the module for its public properties and prints them as a table or
 * as wrapped, labelled blocks. exec turns the raw arguments into a property list and a verbose
 * flag, then sends one getPublicProperties request. For text output of a successful reply, it
 * hands each server's object (nested replies) or the whole reply to formatProperties or
 * formatVerboseProperties. Both formatters read the response, properties and defaults objects, and
 * list one entry per key in defaults. If the reply does not have that shape, both fall back to
 * ZxResponseFormatter with indent 8. JSON output and failed replies go straight to that formatter.
 */
package com.jalretia.zxcli.common;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.zxcli.ZxCLIParameter;
import com.jalretia.zxcli.ZxCommand;
import com.jalretia.zxcli.format.ZxResponseFormatter;

import java.util.Iterator;

@Deprecated
public abstract class GetCommand extends ZxCommand implements DeprecatedCommand {

    public GetCommand(ZxCommand parent) {
        super(parent);
    }

    private static final String PROPERTY_LABEL = "Property Name: ";
    private static final String DESCRIPTION_LABEL = "Description: ";
    private static final String CURRENT_VALUE_LABEL = "Current Value: ";
    private static final String DEFAULT_VALUE_LABEL = "Default Value: ";
    private static final String ALLOWED_VALUE_LABEL = "Allowed Values: ";
    private static final String RELATIONS_LABEL = "Related Properties: ";

    @Override
    public ZxCLIParameter[] getSchema() {
        return new ZxCLIParameter[] {
                new ZxCLIParameter("verbose", "verbose", false, Boolean.class),
                new ZxCLIParameter("property_name", "properties", false, String[].class),
        };
    }


    @Override
    public int exec(String[] args) throws Exception {
        // The extended warning is printed before any work, so it appears even when the request
        // later fails.
        System.out.println(isDeprecatedWarningExtended());
        JSONObject request = new JSONObject();
        request.put("module", getModuleName());
        request.put("action", "getPublicProperties");

        boolean verbose = false;
        JSONArray props = new JSONArray();
        // A "verbose" argument is consumed together with its value only when the next argument is
        // "true" or "false". For example, ["verbose","true","a"] gives verbose=true and properties
        // ["a"]. ["verbose","x"] or a trailing "verbose" are instead sent as property names.
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("verbose")) {
                String verboseValue = (i + 1 < args.length) ? args[i + 1] : null;
                if (verboseValue != null) {
                    if (verboseValue.equalsIgnoreCase("true")) {
                        verbose = true;
                        //skip the verbose value
                        i++;
                        continue;
                    } else if (verboseValue.equalsIgnoreCase("false")) {
                        //skip the verbose value
                        i++;
                        continue;
                    }
                }
            }
            props.put(args[i]);
        }
        request.put("properties", props);
        JSONObject info = getCommandExecutor().doRequest(request, getHost());

        String out;
        if (!isJSONOutput() && info.optBoolean("ok", false)) {
            out = "\n";
            // Column at which values start in the non-verbose table, measured from the start of
            // the key.
            int tab = 60;

            // In a nested reply, response maps each server key to an object that must itself
            // contain response/properties/defaults, because the formatters are given that object
            // whole.
            if (info.optBoolean("nested", false)) {
                JSONObject response = info.getJSONObject("response");
                Iterator<String> it = response.keys();
                while (it.hasNext()) {
                    String serverKey = it.next();
                    out += serverKey + ":";
                    out += (verbose
                            ? formatVerboseProperties(response.getJSONObject(serverKey))
                            : formatProperties(response.getJSONObject(serverKey), 8, tab));
                    out += "\n";
                }
            } else {
                if (verbose) {
                    out = formatVerboseProperties(info);
                } else {
                    out = formatProperties(info, 0, tab);
                }
            }
        } else {
            out = (new ZxResponseFormatter()).format(info, isJSONOutput());
        }

        System.out.println(out);

        return 0;
    }

    /**
     * Builds one block per key in defaults, with the key, description, optional allowed values,
     * default, current value and optional related properties. Each field already ends in a newline
     * and another is appended between fields, so fields are separated by an empty line.
     * relatedProperties must hold an array for every key; otherwise the JSONException fallback
     * output is returned.
     */
    public String formatVerboseProperties(JSONObject info) throws Exception {
        int width = getWidth();

        try {
            StringBuilder res = new StringBuilder();
            //extract verbose specific info
            //add a leading \n
            res.append("\n");
            JSONObject response = info.getJSONObject("response");
            JSONObject properties = response.getJSONObject("properties");
            JSONObject defaults = response.getJSONObject("defaults");
            JSONObject default_descriptions = response.getJSONObject("default_descriptions");
            JSONObject allowed = response.getJSONObject("allowed_values");
            JSONObject descriptions = response.getJSONObject("descriptions");
            JSONObject relatedProperties = response.getJSONObject("relatedProperties");

            Iterator<String> it = defaults.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = properties.optString(key);
                String default_value = defaults.optString(key);
                String default_description = default_descriptions.optString(key);
                String allowed_values = allowed.optString(key);
                String description = descriptions.optString(key).trim();
                JSONArray relatedPropertiesForKey = relatedProperties.getJSONArray(key);
                // Related property names are joined one per line, and the trailing newline is
                // trimmed off.
                Object[] array = relatedPropertiesForKey.toArray();
                String relationString = "";
                for (Object o : array) {
                    relationString += o.toString() + "\n";
                }
                relationString = relationString.trim();

                res.append(formatVerbosePropertyField(PROPERTY_LABEL, key, width));
                res.append("\n");
                res.append(formatVerbosePropertyField(DESCRIPTION_LABEL, description, width));
                if (allowed_values.length() > 0) {
                    res.append("\n");
                    res.append(formatVerbosePropertyField(ALLOWED_VALUE_LABEL, allowed_values, width));
                }
                res.append("\n");
                // A non-empty default description is shown in place of the raw default value.
                res.append(formatVerbosePropertyField(DEFAULT_VALUE_LABEL, default_description.length() > 0 ? default_description : default_value, width));
                res.append("\n");
                res.append(formatVerbosePropertyField(CURRENT_VALUE_LABEL, value, width));
                if (!relationString.isEmpty()) {
                    res.append("\n");
                    res.append(formatVerbosePropertyField(RELATIONS_LABEL, relationString, width));
                }
                // The separator row of '=' characters, width long, goes only between blocks, never
                // after the last one.
                if (it.hasNext()) {
                    //append a row of '=' to signal the end of a property info block
                    for (int i = 0; i < width; i++) {
                        res.append("=");
                    }
                    res.append("\n");
                }
            }

            return res.toString();
        } catch (JSONException ex) {
            return (new ZxResponseFormatter()).format(info, isJSONOutput(), 8);
        }
    }

    /**
     * Word-wraps value after label so each line holds at most the width left after the label.
     * Continuation lines are indented by the label's length so text lines up under the first line.
     */
    private String formatVerbosePropertyField(String label, String value, int width) {
        StringBuilder sb = new StringBuilder(1024 * 64); // initial capacity

        sb.append(label);
        int pos = 0, lineNumber = 0, descriptionLabelLength = label.length();
        // width is reduced only when it exceeds the label length.
        if (width > descriptionLabelLength)
            width -= descriptionLabelLength;

        StringBuilder indentBuilder = new StringBuilder();
        for (int i = 0; i < descriptionLabelLength; i++) {
            indentBuilder.append(" ");
        }
        String indent = indentBuilder.toString();

        // Trace with label "Key: " (5) and width 20, giving 15 columns for "alpha beta gamma
        // delta" (22 chars). The first chunk is "alpha beta gamm"; its last space is at 10, so
        // "alpha beta" is written and pos becomes 11. The rest, "gamma delta", fits and is written
        // whole, so pos becomes 22 and the loop ends.
        while (value.length() > pos) {
            if (lineNumber > 0) {
                sb.append("\n");
                sb.append(indent);
            }

            String line;
            int endLine;
            // A chunk that does not reach the end is broken at its last space, or cut hard at full
            // width when it has no space. The final chunk is taken whole.
            if (pos + width < value.length()) {
                line = value.substring(pos, pos + width);
                endLine = line.lastIndexOf(' ');
                if (endLine < 0) {
                    endLine = line.length();
                }
            } else {
                line = value.substring(pos);
                endLine = line.length();
            }
            // An embedded newline forces an earlier break, so multi-line values keep their line
            // structure and indentation.
            int newLineIndex = line.indexOf('\n');
            if (newLineIndex >= 0) {
                endLine = newLineIndex;
            }
            sb.append(line.substring(0, endLine));
            // The +1 skips the space or newline the line was broken at, if there was one.
            pos += endLine < line.length() ? endLine + 1 : endLine;

            lineNumber++;
        }

        // An empty value still yields the label followed by a newline.
        sb.append("\n");

        return sb.toString();
    }

    /**
     * Renders one row per key in defaults as indent spaces, the key padded to tab columns, then
     * "value (default)". For example, key "maxSize" (7 chars) with tab 60 gets 53 padding spaces.
     * A key of tab length or longer gets no padding.
     */
    public String formatProperties(JSONObject info, int indent, int tab) throws Exception {
        try {
            String out = "\n";
            JSONObject response = info.getJSONObject("response");
            JSONObject properties = response.getJSONObject("properties");
            JSONObject defaults = response.getJSONObject("defaults");

            Iterator<String> it = defaults.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = properties.optString(key);
                String default_value = defaults.optString(key);
                for (int n = indent; n > 0; n--) {
                    out += " ";
                }
                out += key;
                for (int n = key.length(); n < tab; n++) {
                    out += " ";
                }
                out += value + " (" + default_value + ")\n";
            }

            return out;
        } catch (JSONException ex) {
            return (new ZxResponseFormatter()).format(info, isJSONOutput(), 8);
        }
    }

    @Override
    public String getCommandName() {
        return "getProperty";
    }

    @Override
    public String getDescription() {
        // The description carries the colored warning so listings show the deprecation.
        return "Get configuration properties   " + isDeprecatedWarning();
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
