/*
 * Holds the shared VersionUtil instance whose version ContainerModule registers itself with.
 */
package com.tordara.fasterxml.jackson.datatype.container;

import com.fasterxml.jackson.core.util.VersionUtil;

class ModuleVersion extends VersionUtil {
    public final static ModuleVersion instance = new ModuleVersion();
}
