package com.nearme.game.sdk.common.util;

/**
 * The SDK's callback map, keyed by request sequence number.
 */
public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
