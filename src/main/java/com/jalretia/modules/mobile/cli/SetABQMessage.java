package com.jalretia.modules.mobile.cli;

// SKELETON
public class SetABQMessage
{
}
