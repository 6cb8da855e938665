package com.jalretia.modules.mobile.v2.engine.notifier;

// SKELETON
public class ChangesPublisher
{
}
