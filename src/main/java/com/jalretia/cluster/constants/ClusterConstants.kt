/*
 * Fixed application id, state directory and store name for cluster configuration.
 */
package com.jalretia.cluster.constants

object ClusterConstants {
    const val APPLICATION_ID_CONFIG: String = "JalreTia cluster"
    const val STATE_DIR_CONFIG: String = "/tmp/jalretia/state"
    const val CONFIG_STORE_NAME: String = "config"
}
