package com.linecorp.common.android.growthy;

/**
 * Posted after the user id changed.
 */
final class GrowthyDidUserChangeEvent extends GrowthyEvent {
}
