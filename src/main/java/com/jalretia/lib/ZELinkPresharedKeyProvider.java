/*
 * Supplies the preshared key string that authenticates ZxLink peers.
 */
package com.jalretia.lib;

public interface ZELinkPresharedKeyProvider
{
    public String get();
}
