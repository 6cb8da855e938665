package com.jalretia.modules.mobile;

// SKELETON
public class MultipleChoice
{
}
