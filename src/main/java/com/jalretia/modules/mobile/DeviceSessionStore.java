package com.jalretia.modules.mobile;

// SKELETON
public class DeviceSessionStore
{
}
