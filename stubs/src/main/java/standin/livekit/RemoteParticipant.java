// Stand-in for another player's LiveKit client: joins a stand-in room from Java (Sfu.joinRemote), publishes its own frames and records what it receives.
package standin.livekit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import livekit.proto.TrackProto.TrackKind;
import livekit.proto.TrackProto.TrackSource;

public final class RemoteParticipant implements Sfu.Endpoint {
    private volatile Sfu.Participant self;
    private final Map<String, Sfu.Track> ownTracks = new HashMap<>(); // by track name
    // What arrived, keyed by "<identity>/<track name>"; guarded by this.
    private final Map<String, Sfu.VideoFrame> lastVideo = new HashMap<>();
    private final Map<String, Integer> videoCounts = new HashMap<>();
    private final Map<String, Sfu.AudioFrame> lastAudio = new HashMap<>();
    private final Map<String, Integer> audioCounts = new HashMap<>();
    private final Set<String> peers = new LinkedHashSet<>();
    private final List<String> events = new ArrayList<>();

    RemoteParticipant() {}

    /** Called once the join returned; the peers are those the SFU listed at the moment of joining. */
    synchronized void attach(Sfu.Joined joined) {
        self = joined.self();
        for (Sfu.Peer peer : joined.peers()) {
            if (peers.add(peer.participant().identity())) events.add("found " + peer.participant().identity());
        }
    }

    public String identity() { return self.identity(); }

    public Sfu.Participant participant() { return self; }

    /** Sends one RGBA frame on the "camera" track, publishing it first if needed; the track sid. */
    public String publishVideo(int width, int height, byte[] rgba) {
        return publishVideo("camera", width, height, rgba);
    }

    /** Sends one RGBA frame on the named video track (a name with "screen" is a screen share); the track sid. */
    public String publishVideo(String trackName, int width, int height, byte[] rgba) {
        Sfu.Track track = track(trackName, TrackKind.KIND_VIDEO,
            trackName.contains("screen") ? TrackSource.SOURCE_SCREENSHARE : TrackSource.SOURCE_CAMERA);
        // The receiver gets exactly these bytes. In LiveKit, video passes through a lossy codec
        // and arrives decoded, so it does not match what was sent byte for byte.
        Sfu.sendVideo(track, new Sfu.VideoFrame(width, height, rgba.clone()));
        return track.sid();
    }

    /** Sends interleaved 16-bit little-endian PCM on the "desktop_audio" track; the track sid. */
    public String publishAudio(int sampleRate, int channels, byte[] pcm16le) {
        return publishAudio("desktop_audio", sampleRate, channels, pcm16le);
    }

    public String publishAudio(String trackName, int sampleRate, int channels, byte[] pcm16le) {
        Sfu.Track track = track(trackName, TrackKind.KIND_AUDIO, TrackSource.SOURCE_SCREENSHARE_AUDIO);
        // Audio arrives as exactly these samples, with no Opus encoding between sender and
        // receiver as in LiveKit.
        Sfu.sendAudio(track, new Sfu.AudioFrame(sampleRate, channels, pcm16le.length / 2 / channels, pcm16le.clone()));
        return track.sid();
    }

    // Own tracks are guarded by their map, never by this: the SFU calls back into this with the
    // room locked, so this is never held while the room is taken.
    private Sfu.Track track(String name, TrackKind kind, TrackSource source) {
        synchronized (ownTracks) {
            Sfu.Track track = ownTracks.get(name);
            if (track == null) {
                track = Sfu.publish(self, name, kind, source);
                ownTracks.put(name, track);
            }
            return track;
        }
    }

    /** Unpublishes the named track; false when it was not published. */
    public boolean unpublish(String trackName) {
        Sfu.Track track;
        synchronized (ownTracks) { track = ownTracks.remove(trackName); }
        return track != null && Sfu.unpublish(self, track.sid());
    }

    public void leave() {
        Sfu.leave(self);
    }

    /** The latest frame from that participant's track, waiting up to timeoutMs for one; null if none came. */
    public synchronized Sfu.VideoFrame awaitVideo(String fromIdentity, String trackName, long timeoutMs)
            throws InterruptedException {
        String key = fromIdentity + "/" + trackName;
        long end = System.currentTimeMillis() + timeoutMs;
        while (!lastVideo.containsKey(key)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
        return lastVideo.get(key);
    }

    public synchronized int videoFrames(String fromIdentity, String trackName) {
        return videoCounts.getOrDefault(fromIdentity + "/" + trackName, 0);
    }

    public synchronized Sfu.AudioFrame awaitAudio(String fromIdentity, String trackName, long timeoutMs)
            throws InterruptedException {
        String key = fromIdentity + "/" + trackName;
        long end = System.currentTimeMillis() + timeoutMs;
        while (!lastAudio.containsKey(key)) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
        return lastAudio.get(key);
    }

    public synchronized int audioFrames(String fromIdentity, String trackName) {
        return audioCounts.getOrDefault(fromIdentity + "/" + trackName, 0);
    }

    /** Identities of the other participants in the room now. */
    public synchronized Set<String> peers() { return new LinkedHashSet<>(peers); }

    /** What this client heard, in order: "joined <id>", "published <id> <name> <sid> <source>", ... */
    public synchronized List<String> events() { return new ArrayList<>(events); }

    public Sfu.Counters counters() { return self.counters(); }

    // ---- Sfu.Endpoint: called with the room locked ----

    @Override
    public synchronized void participantJoined(Sfu.Participant participant) {
        peers.add(participant.identity());
        events.add("joined " + participant.identity());
        notifyAll();
    }

    @Override
    public synchronized void participantLeft(Sfu.Participant participant) {
        peers.remove(participant.identity());
        events.add("left " + participant.identity());
        notifyAll();
    }

    @Override
    public synchronized void trackPublished(Sfu.Participant owner, Sfu.Track track) {
        events.add("published " + owner.identity() + " " + track.name() + " " + track.sid() + " " + track.source());
        notifyAll();
    }

    @Override
    public synchronized void trackUnpublished(Sfu.Participant owner, Sfu.Track track) {
        events.add("unpublished " + owner.identity() + " " + track.name() + " " + track.sid());
        notifyAll();
    }

    @Override
    public synchronized void videoFrame(Sfu.Track track, Sfu.VideoFrame frame) {
        String key = track.owner().identity() + "/" + track.name();
        lastVideo.put(key, frame);
        videoCounts.merge(key, 1, Integer::sum);
        notifyAll();
    }

    @Override
    public synchronized void audioFrame(Sfu.Track track, Sfu.AudioFrame frame) {
        String key = track.owner().identity() + "/" + track.name();
        lastAudio.put(key, frame);
        audioCounts.merge(key, 1, Integer::sum);
        notifyAll();
    }

    @Override
    public synchronized void removed(String reason) {
        events.add("removed " + reason);
        notifyAll();
    }
}
