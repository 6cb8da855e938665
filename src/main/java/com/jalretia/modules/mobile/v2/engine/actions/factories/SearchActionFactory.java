package com.jalretia.modules.mobile.v2.engine.actions.factories;

// SKELETON
public class SearchActionFactory
{
}
