package com.jalretia.modules.mobile.services;

// SKELETON
public class MobileModuleSwitches
{
}
