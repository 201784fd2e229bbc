/* STAND-IN for the chat SDK's message body base class (the real SDK cannot run here; see StandInService). */
package io.agora.chat;

public abstract class MessageBody {
    final ChatMessage.Type type;

    MessageBody(ChatMessage.Type type) {
        this.type = type;
    }
}
