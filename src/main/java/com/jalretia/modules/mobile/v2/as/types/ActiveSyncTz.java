package com.jalretia.modules.mobile.v2.as.types;

// SKELETON
public class ActiveSyncTz
{
}
