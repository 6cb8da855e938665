package com.jalretia.modules.mobile.v2.as.encoders.eas120;

// SKELETON
public class SearchEncoderFactory120
{
}
