package com.linecorp.common.android.growthy;

/**
 * Sends the queued sequential events in one batch.
 */
final class GrowthyFlushSequentialEvent extends GrowthyEvent {
}
