/*
 * Assisted-injection factory building a DriveBlobsMover from a per-run statistics notifier and
 * exception receiver.
 */
package com.jalretia.modules.powerstore.hsm;

public interface DriveBlobsMoverFactory {
  DriveBlobsMover create(DriveBlobsMover.StatisticsNotifier statisticsNotifier, BlobMoverExceptionReceiver exceptionReceiver);
}
