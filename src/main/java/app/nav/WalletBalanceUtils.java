package app.nav;

import Y5.k_2;

import com.zb.live.sdk.WalletBalance;

public abstract class WalletBalanceUtils {
    public static final WalletBalance toWalletBalance(Object obj) {
        // A non-null k_2.d(obj) yields a zero balance. Otherwise obj is cast directly.
        return k_2.d(obj) != null ? new WalletBalance(0L, 0L) : (WalletBalance) obj;
    }
}
