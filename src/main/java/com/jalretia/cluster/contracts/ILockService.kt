/*
 * Service interface for locks named by key, where tryLock reports whether it got the lock within a
 * timeout.
 */
package com.jalretia.cluster.contracts

import com.jalretia.lib.switches.Service

interface ILockService : Service {
    @Throws(InterruptedException::class)
    fun tryLock(key: String, timeout: Long = 500): Boolean
    @Throws(InterruptedException::class)
    fun lock(key: String)
    @Throws(InterruptedException::class)
    fun unlock(key: String)
}
