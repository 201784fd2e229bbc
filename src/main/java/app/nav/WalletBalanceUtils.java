package app.nav;

import com.zb.live.sdk.WalletBalance;

public abstract class WalletBalanceUtils {
    public static final WalletBalance toWalletBalance(Object obj) {
        // obj is the Kotlin caller's result.getOrElse { it }: a Throwable (failed fetch) yields a
        // zero balance. Otherwise obj is cast directly.
        return obj instanceof Throwable ? new WalletBalance(0L, 0L) : (WalletBalance) obj;
    }
}
