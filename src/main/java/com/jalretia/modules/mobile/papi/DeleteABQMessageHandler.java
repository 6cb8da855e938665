package com.jalretia.modules.mobile.papi;

// SKELETON
public class DeleteABQMessageHandler
{
}
