package com.jalretia.lib.jgroups;

import com.jalretia.lib.Container;
import com.jalretia.lib.Try;
import com.jalretia.lib.ZEUtils;
import com.tordara.jalretia.lib.log.ZELog;
import com.jalretia.lib.provisioning.AttributeList;
import com.jalretia.lib.provisioning.ServerConfig;
import com.jalretia.modules.config.papi.ConfigProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.openzal.zal.Provisioning;

/**
 * Provides the functionality of logging additional information (caller included)
 * about the jgroup messages. It is controlled by the config value configJGroupAdditionalLog
 */
@Singleton
public class AdditionalLog
{
  private static final String TEMPLATE_SEND    = "SCOPE %s Sending message %s";
  private static final String TEMPLATE_RECEIVE = "[sender: %s] SCOPE %s Receiving message %s";
  public static final String JGROUP_PREFIX = "JGROUP: ";

  /*
    This number depends on the calls hierarchy and works only when no more calls are added.
   */

  public static final int STACK_THREE_LEVEL_UP_INDEX = 3;
  /**
   * Frame indexes count from getStackTrace at 0 and the private log at 1. For a send, logSend is 2
   * and its caller 3, so 4 names the method above that caller. For a receive, 3 names the caller
   * of logReceive.
   */
  public static final int STACK_FOUR_LEVEL_UP_INDEX  = 4; //log from logSend

  private final ServerConfig  serverConfig;
  private final AttributeList  attributeList;
  private final Provisioning  provisioning;

  @Inject
  public AdditionalLog(final Provisioning provisioning, final ConfigProvider configProvider, final AttributeList attributeList){
    this.provisioning = provisioning;
    this.serverConfig = configProvider.getServerConfig();
    this.attributeList=attributeList;
  }

  public void logSend(Container message)
  {
    log( TEMPLATE_SEND , message, null);
  }

  public void logReceive(Container message, String sender)
  {
    log( TEMPLATE_RECEIVE , message, sender);
  }

  private void log(String template, Container message, String sender)
  {
    // Taken first so the frame indexes are counted from this method and not from the config
    // lookups below.
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    try
    {
      // The setting is read on every call. A null or non-Boolean value throws on the cast and ends
      // in the warning below.
      if ( (Boolean) serverConfig.getValue( provisioning.getLocalServer(), attributeList.configJGroupAdditionalLog ) )
      {
        String callerMethod = "";
        // A null sender marks the send path. TEMPLATE_RECEIVE takes the sender as its extra first
        // argument.
        if(sender == null){
          callerMethod = getCallerMethod(stackTrace, STACK_FOUR_LEVEL_UP_INDEX);
          ZELog.core.info(JGROUP_PREFIX + callerMethod + String.format( template, message.optString( "scope", "UNKNOWN" ) , message.toJsonString()));
        } else {
          callerMethod = getCallerMethod(stackTrace, STACK_THREE_LEVEL_UP_INDEX);
          ZELog.core.info(JGROUP_PREFIX + callerMethod +
              String.format( template, sender, message.optString( "scope", "UNKNOWN" ) , message.toJsonString()));
        }
      }
    }
    catch( Exception e )
    {
      ZELog.core.warn(JGROUP_PREFIX + "Unable to manage logging for additional information:\n"
                      + ZEUtils.exceptionToString(e)
                      + "\nmessage:"
                      + Try.of(() -> message.toPrettyJsonString())
                        .map(messageString -> "\n" + messageString)
                        .orElse(" N/A")
      );
    }
  }

  public void log(String message)
  {
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // Computed before the setting is checked, so the trace walk happens even when additional
    // logging is off.
    String callerMethod = getCallerMethod(stackTrace, STACK_THREE_LEVEL_UP_INDEX);
    try
    {
      if((Boolean) serverConfig.getValue( provisioning.getLocalServer(), attributeList.configJGroupAdditionalLog ))
      {
        ZELog.core.info(JGROUP_PREFIX + callerMethod + message);
      }
    }
    catch( Exception e )
    {
      ZELog.core.warn(e.getMessage());
    }
  }

  /**
   * Extract the method name and caller class name from a given stack.
   *
   * @param stackTrace a stack of calls
   * @param level is an integer that state the level from the lowest one to consider. 0 is the lowest.
   * @return a string as [classname].[methodname]: representing the profile of the calling method,
   *         or an empty string if the stack is not deep enough.
   */
  private String getCallerMethod(StackTraceElement[] stackTrace, int level)
  {
    // A trace with too few frames gives an empty prefix instead of an index exception.
    if(stackTrace.length > level){
      return getSimpleClassName(stackTrace[level].getClassName()) + "." + stackTrace[level].getMethodName() + ": ";
    }
    return "";
  }

  private String getSimpleClassName(String className) {
    if (className == null) {
      return null;
    }
    int lastIndex = className.lastIndexOf('.');
    if (lastIndex == -1) {
      // class without a package
      return className;
    } else {
      return className.substring(lastIndex + 1);
    }
  }

}
