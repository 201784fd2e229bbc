/* STAND-IN for the chat SDK's io.agora.MessageListener (the real SDK cannot run here; see StandInService). */
package io.agora;

import io.agora.chat.ChatMessage;

import java.util.List;

public interface MessageListener {
    void onMessageReceived(List<ChatMessage> messages);

    void onCmdMessageReceived(List<ChatMessage> messages);
}
