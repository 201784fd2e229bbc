/* STAND-IN for the chat SDK's chat room value (the real SDK cannot run here; see StandInService). */
package io.agora.chat;

public class ChatRoom {
    ChatRoom() {
    }
}
