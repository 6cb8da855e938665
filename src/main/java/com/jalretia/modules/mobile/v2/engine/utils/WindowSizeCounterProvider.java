package com.jalretia.modules.mobile.v2.engine.utils;

// SKELETON
public class WindowSizeCounterProvider
{
}
