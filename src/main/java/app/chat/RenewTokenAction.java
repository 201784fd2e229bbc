package app.chat;

import io.agora.chat.ChatClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RenewTokenAction extends Lambda implements Function0<Unit> {
    public final String token;
    public final ImManager.ImSdkClient client;
    public final ImService.ResultCallback callback;
    public final ImManager manager;

    public RenewTokenAction(String str, ImManager.ImSdkClient iMSdkClient, ImService.ResultCallback callback, ImManager manager) {
        super(0);
        this.token = str;
        this.client = iMSdkClient;
        this.callback = callback;
        this.manager = manager;
    }

    @Override // kotlin.jvm.functions.Function0
    public Unit invoke() {
        execute();
        return Unit.INSTANCE;
    }

    public final void execute() {
        // A synchronous throw is reported as -1 with its message; otherwise the result arrives
        // through the callback wrapped by ImSdkClient.wrapCallbackFor, so exactly one path
        // reports.
        try {
            ChatClient.getInstance().renewToken(this.token, ImManager.ImSdkClient.wrapCallbackFor(this.client, this.callback));
        } catch (Throwable t) {
            ImManager.logErrorFor(this.manager, "renewToken throw", t);
            this.callback.onResult(-1, t.getMessage());
        }
    }
}
