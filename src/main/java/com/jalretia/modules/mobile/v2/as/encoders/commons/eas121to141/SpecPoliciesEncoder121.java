package com.jalretia.modules.mobile.v2.as.encoders.commons.eas121to141;

// SKELETON
public class SpecPoliciesEncoder121
{
}
