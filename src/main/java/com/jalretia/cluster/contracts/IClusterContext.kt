/*
 * The common view of a scope: its name, its kind, and whether it is a queue.
 */
package com.jalretia.cluster.contracts

interface IClusterContext {
    val scope: String
    val isQueue: Boolean
    val type: Type

    enum class Type {
        TOPIC, QUEUE, MAP
    }
}
