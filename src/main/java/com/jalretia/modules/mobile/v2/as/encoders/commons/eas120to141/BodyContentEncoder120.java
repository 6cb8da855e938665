package com.jalretia.modules.mobile.v2.as.encoders.commons.eas120to141;

// SKELETON
public class BodyContentEncoder120
{
}
