/*
 * Reports whether a collection has changes; ProbeAction uses it to pick a branch.
 */
package com.jalretia.modules.mobile.v2.as.assembler;

public interface ChangesProbe {

  boolean hasChanges();
}
