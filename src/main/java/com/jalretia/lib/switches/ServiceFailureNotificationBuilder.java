package com.jalretia.lib.switches;

import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.notification.NotificationGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * Renders a ServiceStartException tree as admin text, with mandatory failures first, then optional
 * ones, and one indented line per failed switch.
 */
public class ServiceFailureNotificationBuilder {

  /**
   * Shared empty array, so notifications built here never add extra recipients.
   */
  private static final String[] EMPTY_ADDITIONAL_EMAILS = new String[0];
  private final ServiceSwitch mServiceSwitch;
  private final Service.ServiceStartException mException;
  private final boolean mAddExceptions;
  private final String mServiceName;

  /**
   * Creates a new notification builder for a service.
   *
   * @param exception the exception.
   */
  public ServiceFailureNotificationBuilder(final Service.ServiceStartException exception) {
    // Without addExceptions, traces are left out and only the messages appear.
    this(exception, false);
  }

  /**
   * Creates a new notification builder for a service with the possibility to hide sensitive
   * information.
   *
   * @param exception     the exception.
   * @param addExceptions if true all sub exceptions traces will be added. otherwise. sub exception
   *                      traces will be omitted.
   */
  public ServiceFailureNotificationBuilder(
          final Service.ServiceStartException exception, final boolean addExceptions) {
    // An empty name means the switch's own name is used in the title and text.
    this(exception, addExceptions, "");
  }

  /**
   * Creates a new notification builder for a service with the possibility to hide sensitive
   * information and given a service name.
   *
   * @param exception     the exception.
   * @param addExceptions if true all sub exceptions traces will be added. otherwise. sub exception
   *                      traces will be omitted.
   * @param serviceName   the custom name for this service.
   */
  public ServiceFailureNotificationBuilder(
          final Service.ServiceStartException exception, final boolean addExceptions, final
          String serviceName) {
    mAddExceptions = addExceptions;
    // The exception must carry a switch, because both build methods read its name.
    mServiceSwitch = exception.getServiceSwitch();
    mException = exception;
    mServiceName = serviceName;
  }

  /**
   * Build an admin notification.
   *
   * @return the notification.
   */
  public ZESimpleNotification buildNotification() {
    final String serviceName;
    // With a custom name "Foo" the title is "Service Foo start failure"; an empty name falls back
    // to the switch name.
    if (mServiceName.isEmpty()) {
      serviceName = mServiceSwitch.name();
    } else {
      serviceName = mServiceName;
    }
    return new ZESimpleNotification(
            NotificationGroup.ADMIN,
            "Service " + serviceName
                    + " start failure",
            buildText(),
            SeverityLevel.ERROR,
            "", EMPTY_ADDITIONAL_EMAILS
    );
  }

  /**
   * Build the text of the notification message.
   *
   * @return the notification text.
   */
  public String buildText() {
    final StringBuilder sb = new StringBuilder(4096); // 4K initial size
    sb.append("Service ");
    // A custom name is shown with the switch name, e.g. "Foo" and switch "bar" give "Service
    // Foo/bar ".
    if (mServiceName.isEmpty()) {
      sb.append(mServiceSwitch.name());
    } else {
      sb.append(mServiceName).append('/').append(mServiceSwitch.name());
    }
    sb.append(' ');
    // The headline follows only the top exception's flag; sub-failures are listed below either
    // way.
    if (mException.isMandatory()) {
      sb.append(
              "could not be started, since one or more mandatory sub-services failed to start.\n");
    } else {
      sb.append(
              "has one or more optional sub services that didn't start, the service ")
              .append(mServiceSwitch.name()).append(" however is started.\n");
    }

    // if the parent is the same as the child, we flatten them.
    appendSubservices(0, sb, mException);
    return sb.toString();
  }

  /**
   * Append the text of the sub services to the string builder.
   *
   * @param indent Number of spaces to indent the message with.
   * @param sb Stringbuilder to append the text to
   * @param mainEx The exception whose sub failures are described
   */
  public void appendSubservices(final int indent,
          final StringBuilder sb, final Service.ServiceStartException mainEx) {
    // Leaf failures print their message. Inner nodes print one line per sub-failure and recurse
    // with 4 more spaces, so depth 2 starts at column 8.
    if (!mainEx.getSubFailures().isEmpty()) {
      // LinkedList keeps the original order within each group.
      final List<Service.ServiceStartException> mandatoryServices = new LinkedList<>();
      final List<Service.ServiceStartException> unnecessaryServices = new LinkedList<>();
      for (Service.ServiceStartException ex : mainEx.getSubFailures()) {
        if (ex.isMandatory()) {
          mandatoryServices.add(ex);
        } else {
          unnecessaryServices.add(ex);
        }
      }
      if (!mandatoryServices.isEmpty()) {
        sb.append('\n');
        indentWithSpaces(indent, sb).append(
                "The following mandatory sub-services failed to start:\n");
        for (Service.ServiceStartException ex : mandatoryServices) {
          if (isWrappedException(ex)) {
            // If this exceptions is a wrapped exception with the same switch we don't print
            //  parent because contains only the inner cause
            ex = ex.getSubFailures().get(0);
          }
          // When the child is a leaf, its message follows "- name: " on the same line.
          indentWithSpaces(indent, sb).append("- ")
                  .append(ex.getServiceSwitch().name())
                  .append(": ");
          appendSubservices(indent + 4, sb, ex);
        }
      }
      if (!unnecessaryServices.isEmpty()) {
        sb.append('\n');
        indentWithSpaces(indent, sb).append(
                "The following optional sub-services failed to start:\n");
        for (Service.ServiceStartException ex : unnecessaryServices) {
          if (isWrappedException(ex)) {
            // If this exceptions is a wrapped exception with the same switch we don't print
            //  parent because contains only the inner cause
            ex = ex.getSubFailures().get(0);
          }
          indentWithSpaces(indent, sb).append("- ")
                  .append(ex.getServiceSwitch().name()).append(": ");
          appendSubservices(indent + 4, sb, ex);
        }
      }
    } else {
      sb.append(mainEx.getMessage());
      // Traces are added only when requested, so notifications can omit them while log text keeps
      // them.
      if (mAddExceptions) {
        sb.append("\nException: ")
                .append(ZEUtils.exceptionToString(mainEx))
                .append("\n");
      } else {
        sb.append('\n');
      }
    }
  }

  /**
   * Check if the current exception is a wrapped exception.
   *
   * <p>Exceptions are wrapped when a sub exception has only one child exception and they have the
   * same service switch.
   *
   * @param ex the exception.
   * @return true if it is a wrapped exception.
   */
  public boolean isWrappedException(final Service.ServiceStartException ex) {
    // Switch names are compared, not instances, so a wrapper holding a different switch object
    // with the same name still counts.
    return ex.getSubFailures().size() == 1
            && ex.getSubFailures().get(0).getServiceSwitch().name()
            .equals(ex.getServiceSwitch().name());
  }

  /**
   * Appends the given number of spaces.
   *
   * @param indent number of spaces.
   * @param sb the StringBuilder to append the spaces to.
   * @return the same StringBuilder sb.
   */
  public StringBuilder indentWithSpaces(final int indent, final StringBuilder sb) {
    // Zero or negative indent appends nothing; returning sb allows call chaining.
    for (int i = indent; i > 0; i--) {
      sb.append(' ');
    }
    return sb;
  }
}
