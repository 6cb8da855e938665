package com.jalretia.modules.mobile.v2.engine;

// SKELETON
public class ItemId
{
}
