/*
 * Lists four kinds of calendar entry: standalone, recurring master, single occurrence, or
 * exception.
 */
package com.jalretia.modules.mobile.v2.as.events.types;

public enum CalendarInstanceType {
    SINGLE_APPOINTMENT,
    MASTER_RECURRENT,
    SINGLE_INSTANCE_OF_RECURRENT,
    EXCEPTION_OF_RECURRENT
}
