/*
 * Memberless base letting FindResultResponseData hold GAL or mailbox properties.
 */
package com.jalretia.modules.mobile.v2.as.events.data;

public abstract class FindPropertiesData {}
