package com.jalretia.modules.mobile.v2.as.events.utils;

// SKELETON
public class EmptyFolderContentsResponse
{
}
