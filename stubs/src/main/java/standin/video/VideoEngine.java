/*
 * STAND-IN: the video engine under the SDK's RTC facade (player.LiveRtc). The real engine (media
 * network and native decoder) cannot run here. This one keeps the broadcasts of each channel in
 * process (the API stand-in starts one per room and ends it when the room closes) and decodes
 * nothing: a viewer that joins a broadcasting channel is told on the engine's own thread that it
 * joined, then of the broadcaster's first frame and decoding; an ended broadcast reports the stream
 * lost, and a channel set to refuse joins reports the join failed.
 */
package standin.video;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VideoEngine {
    public interface EventHandler {
        void onJoinChannelSuccess(String channel, int uid);

        void onJoinChannelFailed(String channel, String message);

        void onFirstRemoteVideoFrame(String channel, int uid);

        /** The remote video decodes (again); reason: "joined", "unmuted". */
        void onRemoteVideoDecoding(String channel, int uid, String reason);

        /** The remote video was bound to a surface again while decoding. */
        void onRemoteVideoResynced(String channel, int uid);

        void onRemoteStreamLost(String channel, int uid, String reason);
    }

    private static final Object LOCK = new Object();
    private static final Map<String, Integer> broadcasts = new HashMap<>();
    private static final Map<String, String> refusals = new HashMap<>();
    private static final Set<VideoEngine> joined = new HashSet<>();
    private static int nextUid = 10_000;

    private final EventHandler handler;
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "standin-video");
        thread.setDaemon(true);
        return thread;
    });
    private String channel;
    private int remoteUid;
    private boolean muted;

    public VideoEngine(EventHandler handler) {
        this.handler = handler;
    }

    /** Service side: [channel] carries the broadcast of [uid]. */
    public static void startBroadcast(String channel, int uid) {
        synchronized (LOCK) {
            broadcasts.put(channel, uid);
        }
    }

    /** Service side: the broadcast of [channel] ends; its viewers lose the stream. */
    public static void endBroadcast(String channel, String reason) {
        synchronized (LOCK) {
            Integer uid = broadcasts.remove(channel);
            if (uid == null) return;
            for (VideoEngine engine : new ArrayList<>(joined)) {
                if (!channel.equals(engine.channel)) continue;
                engine.remoteUid = 0;
                engine.events.execute(() -> engine.handler.onRemoteStreamLost(channel, uid, reason));
            }
        }
    }

    /** Service side: joins to [channel] fail with [message]; null lets viewers in again. */
    public static void refuseJoins(String channel, String message) {
        synchronized (LOCK) {
            if (message == null) refusals.remove(channel); else refusals.put(channel, message);
        }
    }

    /** Joins [channel] as [uid] (0: the engine assigns one); events follow on the engine's thread. */
    public void joinChannel(String channel, int uid) {
        synchronized (LOCK) {
            leaveChannel();
            String refusal = refusals.get(channel);
            if (refusal != null) {
                events.execute(() -> handler.onJoinChannelFailed(channel, refusal));
                return;
            }
            int local = uid != 0 ? uid : nextUid++;
            this.channel = channel;
            joined.add(this);
            events.execute(() -> handler.onJoinChannelSuccess(channel, local));
            render("joined");
        }
    }

    public void leaveChannel() {
        synchronized (LOCK) {
            joined.remove(this);
            channel = null;
            remoteUid = 0;
        }
    }

    /** Binds the remote video to [view]; decoding video resyncs to it. */
    public void setupRemoteVideo(View view) {
        synchronized (LOCK) {
            String current = channel;
            int uid = remoteUid;
            if (uid != 0) events.execute(() -> handler.onRemoteVideoResynced(current, uid));
        }
    }

    public void muteRemoteVideo(boolean muted) {
        synchronized (LOCK) {
            if (this.muted == muted) return;
            this.muted = muted;
            if (!muted && channel != null) render("unmuted");
        }
    }

    /** Whether the engine can blur video itself; this one draws nothing. */
    public boolean isBlurSupported() {
        return false;
    }

    public void destroy() {
        leaveChannel();
        events.shutdown();
    }

    private void render(String reason) {
        Integer uid = broadcasts.get(channel);
        if (muted || uid == null) return;
        String current = channel;
        boolean first = remoteUid == 0;
        remoteUid = uid;
        if (first) events.execute(() -> handler.onFirstRemoteVideoFrame(current, uid));
        events.execute(() -> handler.onRemoteVideoDecoding(current, uid, reason));
    }
}
