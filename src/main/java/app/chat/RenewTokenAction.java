package app.chat;

import io.agora.chat.ChatClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class RenewTokenAction extends Lambda<Unit> implements Function0<Unit> {
    public final String token;
    public final ImManager.ImSdkClient client;
    public final ImSession.ResultCallback callback;
    public final ImManager manager;

    public RenewTokenAction(String token, ImManager.ImSdkClient client, ImSession.ResultCallback callback, ImManager manager) {
        super(0);
        this.token = token;
        this.client = client;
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
        // through the callback wrapped by ImSdkClient.newCallbackWrapper, so exactly one path
        // reports.
        try {
            ChatClient.getInstance().renewToken(this.token, this.client.newCallbackWrapper(this.callback));
        } catch (Throwable t) {
            this.manager.logError("renewToken throw", t);
            this.callback.onResult(-1, t.getMessage());
        }
    }
}
