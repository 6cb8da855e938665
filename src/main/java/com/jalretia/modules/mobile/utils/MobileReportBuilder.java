package com.jalretia.modules.mobile.utils;

// SKELETON
public class MobileReportBuilder
{
}
