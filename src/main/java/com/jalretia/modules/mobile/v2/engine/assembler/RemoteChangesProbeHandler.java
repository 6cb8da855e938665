package com.jalretia.modules.mobile.v2.engine.assembler;

// SKELETON
public class RemoteChangesProbeHandler
{
}
