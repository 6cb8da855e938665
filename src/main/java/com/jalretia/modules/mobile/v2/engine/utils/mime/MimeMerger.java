package com.jalretia.modules.mobile.v2.engine.utils.mime;

// SKELETON
public interface MimeMerger
{
}
