package com.jalretia.modules.mobile.v2.as.encoders.commons;

// SKELETON
public class MeetingRequestEncoderImpl
{
}
