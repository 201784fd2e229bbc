/* STAND-IN for the chat SDK's image message body (the real SDK cannot run here; see StandInService). */
package io.agora.chat;

public class ImageMessageBody extends MessageBody {
    private final String remoteUrl;
    private final String thumbnailUrl;

    public ImageMessageBody(String remoteUrl, String thumbnailUrl) {
        super(ChatMessage.Type.IMAGE);
        this.remoteUrl = remoteUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
