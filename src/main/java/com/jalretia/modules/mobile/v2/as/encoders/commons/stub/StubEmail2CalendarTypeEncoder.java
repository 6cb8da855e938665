package com.jalretia.modules.mobile.v2.as.encoders.commons.stub;

// SKELETON
public class StubEmail2CalendarTypeEncoder
{
}
