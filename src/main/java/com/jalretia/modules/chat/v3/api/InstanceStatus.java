/*
 * Immutable holder pairing an instance's hostname with its status text and last failure reason,
 * all set once in the constructor and only read afterwards.
 */
package com.jalretia.modules.chat.v3.api;

public class InstanceStatus {
  private final String mHostname;
  private final String mStatus;
  private final String mLastFailureReason;

  public InstanceStatus(final String hostname, final String status, final String lastFailureReason) {
    this.mHostname = hostname;
    this.mStatus = status;
    this.mLastFailureReason = lastFailureReason;
  }

  public String getHostname() {
    return this.mHostname;
  }

  public String getStatus() {
    return this.mStatus;
  }

  public String getLastFailureReason() {
    return this.mLastFailureReason;
  }

}
