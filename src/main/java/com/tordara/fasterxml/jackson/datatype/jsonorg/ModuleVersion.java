package com.tordara.fasterxml.jackson.datatype.jsonorg;

import com.fasterxml.jackson.core.util.VersionUtil;

// Very simple class to provide version number resolution
class ModuleVersion
    extends VersionUtil
{
    /**
     * A single shared instance; the class adds nothing of its own to VersionUtil.
     */
    public final static ModuleVersion instance = new ModuleVersion();
}
