/* STAND-IN for the chat SDK's client options (the real SDK cannot run here; see StandInService). */
package io.agora.chat;

public class ChatOptions {
    String appKey;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    // The stand-in has no stored login to resume and no domains to choose from.
    public void setAutoLogin(boolean autoLogin) {
    }

    public void setUseAgoraChatDomain(boolean useAgoraChatDomain) {
    }
}
