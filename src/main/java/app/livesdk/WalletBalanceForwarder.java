/*
 * Wraps one MethodChannel.Result so that the SDK's wallet-balance callback can answer Flutter.
 * onResult posts the reply to LiveSdkPlugin's main-thread Handler, which then sends a map of code,
 * message, diamond and diamondDebt.
 */
package app.livesdk;

import com.zb.live.sdk.WalletBalance;
import com.zb.live.sdk.WalletBalanceCallback;

import io.flutter.plugin.common.MethodChannel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adapts an SDK wallet-balance callback into a main-thread Flutter MethodChannel reply.
 */
public final class WalletBalanceForwarder implements WalletBalanceCallback {
    private final MethodChannel.Result result;

    public WalletBalanceForwarder(MethodChannel.Result result) {
        this.result = result;
    }

    @Override
    public void onResult(int code, String message, WalletBalance balance) {
        // Posting to the main-looper Handler keeps the reply on the main thread, whatever thread
        // the SDK calls back on.
        LiveSdkPlugin.getMainHandler().post(() -> replyBalance(result, code, message, balance));
    }

    private static void replyBalance(
        MethodChannel.Result result,
        int code,
        String message,
        WalletBalance balance
    ) {
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("code", code);
        payload.put("message", message);
        // A null balance still produces a reply, with null diamond and diamondDebt entries beside
        // the code and message.
        payload.put("diamond", balance != null ? balance.getDiamond() : null);
        payload.put("diamondDebt", balance != null ? balance.getDiamondDebt() : null);
        result.success(payload);
    }
}
