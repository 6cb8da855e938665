package com.jalretia.modules.mobile.v2.as.extractor;

// SKELETON
public class ClientRequestInfoExtractor
{
}
