package com.linecorp.common.android.growthy;

/**
 * Base of the events posted on the GrowthyContext's bus.
 */
abstract class GrowthyEvent {
}
