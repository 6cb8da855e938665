package com.jalretia.modules.mobile.v2.engine.actions.remote;

// SKELETON
public class ExpiringCacheMapFactory
{
}
