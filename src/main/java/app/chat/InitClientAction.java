/*
 * Initializes the process-wide ChatClient for one app key and reports the outcome through a
 * ResultCallback. The shared ImManager.initializedAppKey records which key was used, and the
 * manager's started flag records that this manager treats the client as ready. A lock-free fast
 * path answers repeat or conflicting calls; otherwise the checks are redone under ImManager.lock
 * so that only one caller at a time can run init. Results are 0 on success, -3 when a different
 * key was already used, and -1 with the exception message if init throws.
 */
package app.chat;

import io.agora.chat.ChatClient;
import io.agora.chat.ChatOptions;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class InitClientAction extends Lambda<Unit> implements Function0<Unit> {
    public final String appKey;
    public final ImSession.ResultCallback callback;
    public final ImManager manager;

    public InitClientAction(String appKey, ImSession.ResultCallback callback, ImManager manager) {
        super(0);
        this.appKey = appKey;
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        String str = ImManager.initializedAppKey;
        // A recorded key that differs from this one is refused. For example, a client initialized
        // with key A and then asked for key B yields -3 without touching the client.
        if (str != null && !Intrinsics.areEqual(str, this.appKey)) {
            this.callback.onResult(-3, "ChatClient AppKey cannot change in the same process");
            return;
        }
        // With the same key as before, the client is already initialized, so this manager is only
        // marked started.
        if (Intrinsics.areEqual(str, this.appKey)) {
            this.manager.started.set(true);
            this.callback.onResult(0, null);
            return;
        }
        // Here no key is recorded but this manager has already started, so success is reported
        // without re-initializing.
        if (this.manager.started.get()) {
            this.callback.onResult(0, null);
            return;
        }
        try {
            Object object = ImManager.lock;
            String str2 = this.appKey;
            ImSession.ResultCallback cb = this.callback;
            ImManager manager = this.manager;
            synchronized (object) {
                // Re-checked under the lock: another caller may have initialized meanwhile.
                String str3 = ImManager.initializedAppKey;
                if (str3 != null && !Intrinsics.areEqual(str3, str2)) {
                    cb.onResult(-3, "ChatClient AppKey cannot change in the same process");
                } else {
                    // Init runs only if this manager has not started. The key and the started flag
                    // are set only after init returns, so a throw leaves both unset and a later
                    // call can retry.
                    if (!manager.started.get()) {
                        ChatOptions options = new ChatOptions();
                        options.setAppKey(str2);
                        options.setAutoLogin(false);
                        options.setUseAgoraChatDomain(true);
                        ChatClient.getInstance().init(manager.appContext, options);
                        ChatClient.getInstance().setDebugMode(false);
                        ImManager.initializedAppKey = str2;
                        manager.started.set(true);
                        manager.logDebug("ChatClient initialized");
                    }
                    cb.onResult(0, null);
                }
            }
            return;
        } catch (Throwable t) {
            this.manager.logError("ChatClient init failed", t);
            this.callback.onResult(-1, t.getMessage());
            return;
        }
    }
}
