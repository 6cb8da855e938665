package com.jalretia.lib.Error;

import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.json.JSONObject;
import com.tordara.jalretia.lib.log.SeverityLevel;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the project's errors: an error code, a severity and named details. The message is the
 * code's message with each {name} replaced by the detail of that name; details the message does
 * not name are listed after it. toJSON gives the form that ErrorCodes.buildError reads back.
 */
public class ZxError extends Exception {
  private static final Pattern sPlaceholder = Pattern.compile("\\{([^{}]+)\\}");

  private final ErrorCode mCode;
  private SeverityLevel mSeverity;
  private final Map<String, List<String>> mDetails = new LinkedHashMap<>();

  public ZxError(ErrorCode code) {
    this(SeverityLevel.ERROR, code);
  }

  public ZxError(SeverityLevel severity, ErrorCode code) {
    super(code.getMessage());
    mSeverity = severity;
    mCode = code;
  }

  public ErrorCode getCode() {
    return mCode;
  }

  public SeverityLevel getSeverity() {
    return mSeverity;
  }

  public void setSeverity(SeverityLevel severity) {
    mSeverity = severity;
  }

  /**
   * Sets a detail; a collection is kept as its list of values, anything else as its text.
   */
  public ZxError setDetail(String key, Object value) {
    List<String> values = new ArrayList<>();
    if (value instanceof Collection) {
      for (Object element : (Collection<?>) value) {
        values.add(element == null ? null : element.toString());
      }
    } else {
      values.add(value == null ? null : value.toString());
    }
    mDetails.put(key, values);
    return this;
  }

  /**
   * Each detail as one text, the values of a list joined by ", ".
   */
  public HashMap<String, String> getDetails() {
    HashMap<String, String> details = new HashMap<>();
    for (Map.Entry<String, List<String>> entry : mDetails.entrySet()) {
      details.put(entry.getKey(), joinValues(entry.getValue()));
    }
    return details;
  }

  @Override
  public String getMessage() {
    Map<String, String> details = getDetails();
    List<String> used = new ArrayList<>();
    Matcher matcher = sPlaceholder.matcher(mCode.getMessage());
    StringBuffer message = new StringBuffer();
    while (matcher.find()) {
      String key = matcher.group(1);
      used.add(key);
      String value = details.containsKey(key) ? String.valueOf(details.get(key)) : "";
      matcher.appendReplacement(message, Matcher.quoteReplacement(value));
    }
    matcher.appendTail(message);

    List<String> others = new ArrayList<>();
    for (Map.Entry<String, String> entry : getDetailsInOrder().entrySet()) {
      if (!used.contains(entry.getKey())) {
        others.add(entry.getKey() + ": " + entry.getValue());
      }
    }
    if (!others.isEmpty()) {
      message.append(" (").append(String.join(", ", others)).append(")");
    }
    return message.toString();
  }

  /**
   * {"code": ..., "message": ..., "severity": ..., "details": {name: text}}.
   */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    json.put("code", mCode.getCodeString());
    json.put("message", getMessage());
    json.put("severity", mSeverity.name());
    json.put("details", new JSONObject(getDetailsInOrder()));
    return json;
  }

  /**
   * The same fields as toJSON, as a Container for responses built from containers.
   */
  public Container toContainer() {
    Container container = new ContainerImpl();
    container.putString("code", mCode.getCodeString());
    container.putString("message", getMessage());
    container.putString("severity", mSeverity.name());
    Container details = new ContainerImpl();
    for (Map.Entry<String, String> entry : getDetailsInOrder().entrySet()) {
      details.putString(entry.getKey(), entry.getValue());
    }
    container.putContainer("details", details);
    return container;
  }

  /**
   * The message as it may be shown where sensitive details must not appear; errors that carry
   * such details override it.
   */
  public String getStrippedMessage() {
    return getMessage();
  }

  public String notificationText() {
    return getMessage() + "\nstack trace:\n" + stackTrace() + "\n";
  }

  public String notificationSubject() {
    return mCode.getCodeString();
  }

  public String notificationKey() {
    return null;
  }

  private Map<String, String> getDetailsInOrder() {
    Map<String, String> details = new LinkedHashMap<>();
    for (Map.Entry<String, List<String>> entry : mDetails.entrySet()) {
      details.put(entry.getKey(), joinValues(entry.getValue()));
    }
    return Collections.unmodifiableMap(details);
  }

  private static String joinValues(List<String> values) {
    if (values.size() == 1) {
      return values.get(0);
    }
    return String.join(", ", values);
  }

  private String stackTrace() {
    StringWriter writer = new StringWriter();
    printStackTrace(new PrintWriter(writer));
    return writer.toString();
  }
}
