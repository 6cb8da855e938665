package com.jalretia.modules.mobile.v2.engine.actions.provision;

// SKELETON
public class PolicyType
{
}
