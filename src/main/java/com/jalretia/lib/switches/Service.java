package com.jalretia.lib.switches;

import com.jalretia.lib.Error.ErrorCodes;
import com.jalretia.lib.Error.ZxError;

import java.util.ArrayList;
import java.util.List;

/**
 * Something a switch starts and stops.
 */
public interface Service {

  void start() throws ServiceStartException;

  void stop();

  /**
   * A start that did not complete. Switches fill in which switch failed, whether it was mandatory,
   * and, for an aggregate, the failures of its children.
   */
  class ServiceStartException extends ZxError {
    private final String mStartMessage;
    private final List<ServiceStartException> mSubFailures = new ArrayList<>();
    private ServiceSwitch mServiceSwitch;
    private boolean mMandatory = true;

    public ServiceStartException(final String message) {
      super(ErrorCodes.SERVICE_EXCEPTION);
      mStartMessage = message;
    }

    public ServiceStartException(final String message, final Throwable cause) {
      this(message);
      initCause(cause);
    }

    /**
     * The message given when the exception was made.
     */
    @Override
    public String getMessage() {
      return mStartMessage;
    }

    /**
     * Records the switch that failed to start.
     */
    public void populate(final ServiceSwitch serviceSwitch) {
      mServiceSwitch = serviceSwitch;
    }

    public ServiceSwitch getServiceSwitch() {
      return mServiceSwitch;
    }

    public boolean isMandatory() {
      return mMandatory;
    }

    public void setMandatory(final boolean mandatory) {
      mMandatory = mandatory;
    }

    public List<ServiceStartException> getSubFailures() {
      return mSubFailures;
    }

    public void setFailureDetails(final String details) {
      setDetail("details", details);
    }
  }

  /**
   * The service started, but one or more of its optional sub-services did not.
   */
  class UnnecessaryServiceStartException extends ServiceStartException {

    public UnnecessaryServiceStartException(final String message) {
      super(message);
      setMandatory(false);
    }
  }
}
