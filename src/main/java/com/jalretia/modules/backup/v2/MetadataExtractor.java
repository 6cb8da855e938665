/*
 * Produces a Metadata; it may report problems to the ExceptionReceiver or throw.
 */
package com.jalretia.modules.backup.v2;

import com.jalretia.utils.ExceptionReceiver;

public interface MetadataExtractor
{

  Metadata getMetadata( ExceptionReceiver exceptionReceiver ) throws Exception;
}
