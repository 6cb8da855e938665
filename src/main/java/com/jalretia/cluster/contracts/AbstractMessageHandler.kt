/*
 * Base class for message handlers with a fixed scope and type, where subclasses implement handle.
 * isQueue is true only when the type is QUEUE.
 */
package com.jalretia.cluster.contracts

import com.tordara.jalretia.lib.container.contracts.IContainer
import java.util.concurrent.atomic.AtomicBoolean

abstract class AbstractMessageHandler(private val mScope: String, private val mType: IClusterContext.Type) : IClusterContext {

    /**
     * An AtomicBoolean, so a stop call made on one thread is seen by another thread that reads
     * isStopped.
     */
    private val stopped: AtomicBoolean = AtomicBoolean(false)

    abstract fun handle(message: IContainer)

    fun stop() {
        stopped.set(true)
    }

    fun isStopped(): Boolean {
        return stopped.get()
    }


    override val scope: String
        get() = mScope

    override val type: IClusterContext.Type
        get() = mType

    override val isQueue: Boolean
        get() = type == IClusterContext.Type.QUEUE
}
