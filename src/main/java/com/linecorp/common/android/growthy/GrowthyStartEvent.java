package com.linecorp.common.android.growthy;

/**
 * Starts tracking: heartbeat, return time, referrers, advertising id, queued events.
 */
final class GrowthyStartEvent extends GrowthyEvent {
}
