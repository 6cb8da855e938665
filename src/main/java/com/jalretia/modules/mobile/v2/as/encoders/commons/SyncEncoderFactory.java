/*
 * Creates a SyncEncoder for a given Context.
 */
package com.jalretia.modules.mobile.v2.as.encoders.commons;

import com.jalretia.modules.mobile.v2.as.Context;

public interface SyncEncoderFactory {

  SyncEncoder create(Context context);

}
