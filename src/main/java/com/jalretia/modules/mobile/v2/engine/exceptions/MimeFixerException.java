package com.jalretia.modules.mobile.v2.engine.exceptions;

// SKELETON
public class MimeFixerException
{
}
