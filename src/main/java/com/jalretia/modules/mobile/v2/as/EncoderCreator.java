package com.jalretia.modules.mobile.v2.as;

// SKELETON
public interface EncoderCreator
{
}
