package com.jalretia.modules.mobile.types;

// SKELETON
public class SyncObjectBodyPreference
{
}
