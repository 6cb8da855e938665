package com.jalretia.modules.mobile.v2.engine.actions.utils;

// SKELETON
public class MobileLogHelper
{
}
