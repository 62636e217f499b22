package io.seltario.apps.connector

/**
 * Close codes in the 4000+ private-use range, named after socket error codes.
 */
object CloseCodes {
    /**
     * WebSocket private-use codes end at 4999, so new codes must stay under it.
     */
    const val UNKNOWN = 4000

    const val ECONNREFUSED = 4001
    const val ECONNRESET = 4002
    const val ETIMEDOUT = 4005
    const val EHOSTUNREACH = 4006
    const val ENETUNREACH = 4007
}
