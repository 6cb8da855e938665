package com.jalretia.modules.mobile.v2.as.requests;

// SKELETON
public class DeviceRequestInfo
{
}
