/*
 * Holds three Micrometer counters for packets received from, sent to and not sent to other
 * servers. The counters exist only between register() and unregister(), which
 * LocalServerDestinationImpl calls from its start and stop; before the first register() the
 * getters return null.
 */
package com.jalretia.modules.chat.v3.server.destinations;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.modules.core.services.metrics.MetricsService;

import io.micrometer.core.instrument.Counter;

@Singleton
public class LocalServerDestinationMetrics {
	private final MetricsService                  mMetricsService;
	/**
	 * Null until register() runs.
	 */
	private       Counter mPacketsReceived;
	private       Counter mPacketsSent;
	private       Counter mSendFailure;

	@Inject
	public LocalServerDestinationMetrics(final MetricsService metricsService) {
		mMetricsService = metricsService;
	}

	public Counter getPacketsReceived() {
		return mPacketsReceived;
	}

	public Counter getPacketsSent() {
		return mPacketsSent;
	}

	public Counter getSendFailure() {
		return mSendFailure;
	}

	/**
	 * Builds each counter and registers it in the shared metrics registry; package-private so only
	 * code in this package can call it.
	 */
	void register() {
		mPacketsReceived = Counter.builder("jalretia.team.server.packets_received")
						.description("How many packets are received by the server from other servers")
						.register(mMetricsService.registry());
		mPacketsSent = Counter.builder("jalretia.team.server.packets_sent")
						.description("How many packets are sent by the server towards other servers")
						.register(mMetricsService.registry());
		mSendFailure = Counter.builder("jalretia.team.server.send_failure")
						.description("How many packets could not be sent")
						.register(mMetricsService.registry());
	}

	/**
	 * Removes the three counters from the registry; the fields keep their references, so getters
	 * still return the removed counters afterwards.
	 */
	void unregister() {
		mMetricsService.registry().remove(mPacketsReceived);
		mMetricsService.registry().remove(mPacketsSent);
		mMetricsService.registry().remove(mSendFailure);
	}
}
