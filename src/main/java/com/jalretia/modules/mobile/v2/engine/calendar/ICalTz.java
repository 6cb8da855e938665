package com.jalretia.modules.mobile.v2.engine.calendar;

// SKELETON
public class ICalTz
{
}
