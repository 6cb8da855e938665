package com.jalretia.modules.mobile.v2.as.encoders.eas141;

// SKELETON
public class MeetingMessageTypeEncoder141
{
}
