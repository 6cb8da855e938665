/*
 * Base class for map listeners. The scope is fixed when the object is built, the type is always
 * MAP and isQueue is always false. insert, update and delete do nothing unless a subclass
 * overrides them.
 */
package com.jalretia.cluster.contracts

abstract class AbstractClusterListener(private val mScope: String) : IClusterContext {

    override val scope: String
        get() = mScope

    override val isQueue: Boolean
        get() = false

    override val type: IClusterContext.Type
        get() = IClusterContext.Type.MAP

    open fun <T> insert(key: String, newValue: T) {
    }

    open fun <T> update(key: String, newValue: T, oldValue: T) {
    }

    open fun <T> delete(key: String, oldValue: T) {
    }
}
