package io.seltario.apps.combined

/**
 * Tag for Log calls; file-private, so other files keep their own.
 */
private const val TAG = "CombinedMainActivity"
