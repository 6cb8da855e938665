/*
 * Makes a new JarAccessor for a jar given as a File or as a path string.
 */
package com.jalretia.utils;

import java.io.File;

import org.openzal.zal.lib.JarAccessor;

public class JarAccessorProvider {
    public JarAccessor get(final File jarFile) {
        return new JarAccessor(jarFile);
    }
    public JarAccessor get(final String jarFilePath) {
        return new JarAccessor(new File(jarFilePath));
    }
}
