package com.zb.live.sdk

/**
 * Receives the result of a wallet balance query.
 */
interface WalletBalanceCallback {

    /**
     * Reports the query outcome as a result code, a message and the balance, if any.
     */
    fun onResult(code: Int, message: String, balance: WalletBalance?)
}
