/* STAND-IN for the chat SDK's custom (event) message body (the real SDK cannot run here; see StandInService). */
package io.agora.chat;

import java.util.Map;

public class CustomMessageBody extends MessageBody {
    private final String event;
    private final Map<String, String> params;

    public CustomMessageBody(String event, Map<String, String> params) {
        super(ChatMessage.Type.CUSTOM);
        this.event = event;
        this.params = params;
    }

    public String event() {
        return event;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
