/* STAND-IN for the chat SDK's text message body (the real SDK cannot run here; see StandInService). */
package io.agora.chat;

public class TextMessageBody extends MessageBody {
    private final String message;

    public TextMessageBody(String message) {
        super(ChatMessage.Type.TXT);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
