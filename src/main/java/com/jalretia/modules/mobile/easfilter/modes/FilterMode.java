package com.jalretia.modules.mobile.easfilter.modes;

import com.jalretia.modules.mobile.easfilter.EasVersion;

import java.util.Set;

/**
 * How a matching filter changes the set of protocol versions offered to a device.
 */
public interface FilterMode
{
  /**
   * Returns the versions offered after this mode is applied with the filter's versions; the given
   * set is not changed.
   */
  Set<EasVersion> apply(Set<EasVersion> offered, Set<EasVersion> filterVersions);

  /**
   * The name the mode is given by on the command line and in the stored JSON.
   */
  String getName();
}
