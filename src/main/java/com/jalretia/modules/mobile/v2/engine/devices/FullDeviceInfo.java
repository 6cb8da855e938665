package com.jalretia.modules.mobile.v2.engine.devices;

// SKELETON
public class FullDeviceInfo
{
}
