package com.linecorp.common.android.growthy;

/**
 * Posted before the user id changes.
 */
final class GrowthyWillUserChangeEvent extends GrowthyEvent {
}
