/*
 * Assisted-injection factory: the four arguments here are passed to DriveSearchQuery's @Inject
 * constructor, and provisioning and the vendor are injected.
 */
package com.jalretia.modules.drive.search;

import com.jalretia.lib.Container;
import com.jalretia.modules.drive.DriveUser;

public interface DriveSearchQueryFactory {
  DriveSearchQuery create(DriveUser requester, String query, Container offset, Boolean ignoreLucene);
}
