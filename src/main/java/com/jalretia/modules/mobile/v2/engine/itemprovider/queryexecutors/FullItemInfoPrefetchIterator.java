package com.jalretia.modules.mobile.v2.engine.itemprovider.queryexecutors;

// SKELETON
public class FullItemInfoPrefetchIterator
{
}
