/*
 * Declares one callback that receives a list of Property objects to populate.
 */
package com.jalretia.lib;

import java.util.List;

public interface PropertyPopulator {

  void populate(List<Property> properties);
}
