package com.jalretia.modules.mobile.v2.as.encoders.commons.eas25to121;

// SKELETON
public class StatusMailEncoder25
{
}
