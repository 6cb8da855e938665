package com.jalretia.modules.mobile.v2.as.encoders.eas25;

// SKELETON
public class SearchEncoderFactory25
{
}
