package com.jalretia.modules.mobile.v2.as.requests.stub;

// SKELETON
public class StubDeviceRequestInfo
{
}
