package com.jalretia.modules.mobile.v2.as.encoders.factories;

// SKELETON
public class EncoderCreatorAdapter
{
}
