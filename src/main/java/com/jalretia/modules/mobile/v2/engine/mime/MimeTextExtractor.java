package com.jalretia.modules.mobile.v2.engine.mime;

// SKELETON
public class MimeTextExtractor
{
}
