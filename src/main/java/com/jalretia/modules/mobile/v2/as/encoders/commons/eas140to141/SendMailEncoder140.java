package com.jalretia.modules.mobile.v2.as.encoders.commons.eas140to141;

// SKELETON
public class SendMailEncoder140
{
}
