package com.jalretia.modules.mobile.v2.as.events.data;

// SKELETON
public class NoteEventData
{
}
