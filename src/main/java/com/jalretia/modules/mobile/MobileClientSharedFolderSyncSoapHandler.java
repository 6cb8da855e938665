package com.jalretia.modules.mobile;

// SKELETON
public class MobileClientSharedFolderSyncSoapHandler
{
}
