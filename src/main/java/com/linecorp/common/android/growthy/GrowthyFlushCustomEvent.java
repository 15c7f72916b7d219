package com.linecorp.common.android.growthy;

/**
 * Sends the queued custom events in one batch.
 */
final class GrowthyFlushCustomEvent extends GrowthyEvent {
}
