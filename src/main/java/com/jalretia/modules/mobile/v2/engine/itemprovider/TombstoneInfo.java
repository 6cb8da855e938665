package com.jalretia.modules.mobile.v2.engine.itemprovider;

// SKELETON
public class TombstoneInfo
{
}
