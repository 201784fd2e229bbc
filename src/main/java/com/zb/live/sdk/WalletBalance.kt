package com.zb.live.sdk

import org.json.JSONObject

/**
 * A wallet balance, expressed in diamonds.
 *
 * @property diamond The available diamond balance.
 * @property diamondDebt The outstanding diamond debt.
 */
data class WalletBalance(
    val diamond: Long,
    val diamondDebt: Long
) {
    companion object Parser {
        fun parse(root: JSONObject): WalletBalance {
            return WalletBalance(
                diamond = root.readLong("diamond"),
                diamondDebt = root.readLong("diamond_debt")
            )
        }

        /**
         * Reads a Long field given either as a number or as a numeric string;
         * throws when the field is missing or invalid.
         */
        private fun JSONObject.readLong(name: String): Long {
            val raw = opt(name)
            val parsed = when (raw) {
                is Number -> raw.toLong()
                is String -> raw.trim().toLongOrNull()
                else -> null
            }
            return parsed ?: throw IllegalArgumentException("wallet balance field '$name' is missing or invalid")
        }
    }
}
