package com.linecorp.common.android.growthy;

/**
 * Sends the queued custom events, then the queued sequential events.
 */
final class GrowthyFlushAllEvent extends GrowthyEvent {
}
