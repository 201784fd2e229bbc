/* STAND-IN for the chat SDK's history fetch options (the real SDK cannot run here; see StandInService). */
package io.agora.chat;

public class FetchMessageOption {
    // Pages always go UP (newest first) and the stand-in keeps no local store to save them in.
    public void setDirection(Conversation.SearchDirection direction) {
    }

    public void setIsSave(boolean save) {
    }
}
