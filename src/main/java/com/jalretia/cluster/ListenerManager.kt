package com.jalretia.cluster

import com.google.inject.Singleton
import com.jalretia.cluster.contracts.AbstractClusterListener
import com.jalretia.cluster.contracts.AbstractMessageHandler
import com.jalretia.cluster.contracts.IClusterContext
import com.tordara.jalretia.lib.container.contracts.IContainer
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A Listener manager that handles all the listeners of the cluster.
 */
@Singleton
class ListenerManager {
    
    private val mListenersMap: MutableMap<String, MutableCollection<IClusterContext>> = HashMap()
    private val mLock: ReentrantLock = ReentrantLock()
    
    /**
     * Runs execute on a snapshot of the listeners of the scope, restricted to the given type when one is set.
     */
    private fun notify(scope: String, type: IClusterContext.Type? = null, execute: (IClusterContext) -> Unit) {
        // The scope's listeners are copied under the lock and the callbacks run on the copy after
        // it is released, so a callback can register or unregister without changing the set being
        // walked.
        mLock.withLock {
            mListenersMap[scope]?.toList()
        }?.filter {
            // A null type means every listener of the scope is notified.
            return@filter if (type == null) {
                return@filter true
            } else {
                it.type == type
            }
        }?.forEach {
            return@forEach execute(it)
        }
    }
    
    /**
     * Notifies an insert event to AbstractClusterListener(s) of a precise scope.
     *
     * @param scope in which type of listeners are interested.
     * @param key The key of entry in the Store.
     * @param newValue The new value of entry in the Store.
     */
    fun <T> notifyInsert(
            scope: String,
            key: String,
            newValue: T?) {
        
        // Contexts on the scope that are not an AbstractClusterListener are skipped; T is erased,
        // so the value type is not checked here.
        notify(scope) { it ->
            val listener = it as? AbstractClusterListener ?: return@notify
            listener.insert(key, newValue)
        }
    }
    
    /**
     * Notifies an update event to AbstractClusterListener(s) of a precise scope.
     *
     * @param scope in which type of listeners are interested.
     * @param key The key of entry in the Store.
     * @param newValue The new value of entry in the Store.
     * @param oldValue The old value of entry in the Store, before this update event.
     */
    fun <T> notifyUpdate(
            scope: String,
            key: String,
            newValue: T?,
            oldValue: T?) {
        
        notify(scope) { it ->
            val listener = it as? AbstractClusterListener ?: return@notify
            listener.update(key, newValue, oldValue)
        }
    }
    
    /**
     * Notifies a delete event to AbstractClusterListener(s) of a precise scope.
     *
     * @param scope in which type of listeners are interested.
     * @param key The key of entry in the Store.
     * @param oldValue The old value of entry in the Store, before this update event.
     */
    fun <T> notifyDelete(
            scope: String,
            key: String,
            oldValue: T?) {
        
        notify(scope) { it ->
            val listener = it as? AbstractClusterListener ?: return@notify
            listener.delete(key, oldValue)
        }
    }
    
    /**
     * Handles the reception of a message checking if any message handler is interested in.
     *
     * @param scope in which type of AbstractMessageHandler(s) are interested.
     * @param type The type of AbstractMessageHandler(s) interested in this message.
     * @param message payload of the message.
     */
    fun handleMessage(
            scope: String,
            type: IClusterContext.Type,
            message: IContainer) {
        
        // Only contexts of the given type are passed, and each must be an AbstractMessageHandler.
        notify(scope, type) { it ->
            val messageHandler = it as AbstractMessageHandler
            messageHandler.handle(message)
        }
    }
    
    /**
     * Register a new IListener to the manager
     *
     * @param listenerOrHandler The listener you want to register
     */
    fun register(listenerOrHandler: IClusterContext) {
        val scope: String = listenerOrHandler.scope
        mLock.withLock {
            // Each scope holds a HashSet, so registering an equal object twice keeps one entry.
            mListenersMap.putIfAbsent(scope, HashSet())
            mListenersMap[scope]!!.add(listenerOrHandler)
        }
    }
    
    /**
     * Unregister a new IListener (AbstractMessageHandler or IClusterListener)  from the manager.
     *
     * @param listenerOrHandler The listener you want to unregister
     */
    fun unregister(listenerOrHandler: IClusterContext) {
        val scope: String = listenerOrHandler.scope
        mLock.withLock {
            // An emptied scope keeps its set in the map, which hasListenersOnScope reports as
            // false.
            mListenersMap[scope]?.remove(listenerOrHandler)
        }
    }
    
    /** Returns true if exists listener (AbstractMessageHandler or IClusterListener) on scope
     * @param scope cluster tree branch to filter (example /tasks/db)
     */
    fun hasListenersOnScope(scope: String) : Boolean {
        return mLock.withLock {
            // A scope never registered also gives false.
            mListenersMap[scope]?.isNotEmpty() ?: return@withLock false
        }
    }
    
    /**
     * Reset the state of the ListenerManager to the initial state.
     */
    fun reset() {
        mLock.withLock {
            // Every registration is dropped without notifying the listeners.
            mListenersMap.clear()
        }
    }
    
}
