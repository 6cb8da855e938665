package com.jalretia.modules.mobile.v2.engine.actions;

// SKELETON
public class SyncReportCollectionsChangeAction
{
}
