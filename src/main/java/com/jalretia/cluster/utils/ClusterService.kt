package com.jalretia.cluster.utils

/**
 * A service registered in the cluster: its name, where it answers (host name and port), its id
 * within the name, and the URI spec text that builds its address.
 */
data class ClusterService(
    val mServiceName: String,
    val mHostname: String,
    val mPort: Int,
    val mServiceId: String,
    val mUriSpec: String
)
