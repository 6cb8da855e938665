package com.jalretia;

public class ZEBuildInfo {
    /**
     * COMMIT and JalretiaVersion are printed by ZxSuite --version.
     */
    public static final String COMMIT = "33625e1289577c00c11d678ee53a468c77326812";
    public static final String JalretiaVersion = "3.20.0";
    public static final boolean DEV_BUILD = false;
    public static final long BUILD_TIMESTAMP = 1717412481330L;
}
