package app.chat;

import io.agora.chat.ChatClient;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Logs out of ChatClient and returns the SDK's result code. */
public final class ChatLogoutAction extends Lambda<Integer> implements Function0<Integer> {
    public static final ChatLogoutAction INSTANCE = new ChatLogoutAction();

    public ChatLogoutAction() {
        super(0);
    }

    @Override // kotlin.jvm.functions.Function0
    public final Integer invoke() {
        // The SDK's int result is returned boxed and is not interpreted here; callers decide what
        // it means.
        return Integer.valueOf(ChatClient.getInstance().logout(false));
    }
}
