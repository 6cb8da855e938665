package com.jalretia.modules.mobile.v2.engine.syncstate;

// SKELETON
public class SyncStateStoreWriter
{
}
