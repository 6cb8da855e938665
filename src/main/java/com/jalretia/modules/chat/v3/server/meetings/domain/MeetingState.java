package com.jalretia.modules.chat.v3.server.meetings.domain;

/**
 * Lifecycle of a Meeting; Meeting has no path from CLOSED back to AVAILABLE.
 */
public enum MeetingState {
  AVAILABLE, CLOSED
}
