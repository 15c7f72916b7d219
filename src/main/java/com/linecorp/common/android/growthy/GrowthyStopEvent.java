package com.linecorp.common.android.growthy;

/**
 * Stops tracking: sends the play time and suspends the heartbeat.
 */
final class GrowthyStopEvent extends GrowthyEvent {
}
