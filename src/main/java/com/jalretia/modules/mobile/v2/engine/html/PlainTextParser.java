package com.jalretia.modules.mobile.v2.engine.html;

// SKELETON
public class PlainTextParser
{
}
