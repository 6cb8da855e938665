package com.jalretia.modules.mobile.v2.as.encoders;

// SKELETON
public interface AsWriter
{
}
