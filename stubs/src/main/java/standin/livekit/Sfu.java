// Stand-in for a LiveKit server (the SFU): rooms keyed by URL + room name, participants by their token identity, published tracks forwarded to the other participants with real byte/packet/frame counters.
package standin.livekit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import livekit.proto.TrackProto.TrackKind;
import livekit.proto.TrackProto.TrackSource;

public final class Sfu {
    /** Payload bytes per RTP packet, used to count packets the way a 1200-byte MTU splits frames. */
    static final int PACKET_PAYLOAD = 1200;

    private static final Map<String, Room> ROOMS = new HashMap<>(); // guarded by Sfu.class
    private static final AtomicLong SIDS = new AtomicLong();

    private Sfu() {}

    /** What a participant's client hears from the SFU. Called with the room locked: record or queue, never block. */
    public interface Endpoint {
        void participantJoined(Participant participant);
        void participantLeft(Participant participant);
        /** A track of another participant was published (and, with auto-subscribe, subscribed). */
        void trackPublished(Participant owner, Track track);
        void trackUnpublished(Participant owner, Track track);
        void videoFrame(Track track, VideoFrame frame);
        void audioFrame(Track track, AudioFrame frame);
        /** Removed by the server, e.g. when the same identity joined again. */
        void removed(String reason);
    }

    /** Tightly packed RGBA, width*height*4 bytes. */
    public record VideoFrame(int width, int height, byte[] rgba) {}

    /** Interleaved signed 16-bit little-endian samples, samplesPerChannel*channels*2 bytes. */
    public record AudioFrame(int sampleRate, int channels, int samplesPerChannel, byte[] pcm) {}

    /** What crossed the SFU for one participant; packets count the 1200-byte pieces a frame is split into. */
    public record Counters(long bytesSent, long packetsSent, long framesSent,
                           long bytesReceived, long packetsReceived, long framesReceived) {}

    public static final class Track {
        private final String sid;
        private final String name;
        private final TrackKind kind;
        private final TrackSource source;
        private final Participant owner;

        private Track(String name, TrackKind kind, TrackSource source, Participant owner) {
            this.sid = "TR_" + SIDS.incrementAndGet();
            this.name = name;
            this.kind = kind;
            this.source = source;
            this.owner = owner;
        }

        public String sid() { return sid; }
        public String name() { return name; }
        public TrackKind kind() { return kind; }
        public TrackSource source() { return source; }
        public Participant owner() { return owner; }
    }

    public static final class Participant {
        private final String sid = "PA_" + SIDS.incrementAndGet();
        private final String identity;
        private final String name;
        private final Room room;
        private final Endpoint endpoint;
        private final boolean autoSubscribe;
        private final Map<String, Track> tracks = new LinkedHashMap<>(); // by sid, guarded by room
        private boolean present = true; // guarded by room
        private long bytesSent, packetsSent, framesSent, bytesReceived, packetsReceived, framesReceived; // guarded by room

        private Participant(String identity, String name, Room room, Endpoint endpoint, boolean autoSubscribe) {
            this.identity = identity;
            this.name = name;
            this.room = room;
            this.endpoint = endpoint;
            this.autoSubscribe = autoSubscribe;
        }

        public String sid() { return sid; }
        public String identity() { return identity; }
        public String name() { return name; }
        public Room room() { return room; }
        public boolean autoSubscribe() { return autoSubscribe; }

        public boolean isPresent() {
            synchronized (room) { return present; }
        }

        public List<Track> tracks() {
            synchronized (room) { return new ArrayList<>(tracks.values()); }
        }

        public Counters counters() {
            synchronized (room) {
                return new Counters(bytesSent, packetsSent, framesSent, bytesReceived, packetsReceived, framesReceived);
            }
        }
    }

    public static final class Room {
        private final String url;
        private final String name;
        private final Map<String, Participant> participants = new LinkedHashMap<>(); // by identity, guarded by this

        private Room(String url, String name) {
            this.url = url;
            this.name = name;
        }

        public String url() { return url; }
        public String name() { return name; }

        public synchronized List<Participant> participants() { return new ArrayList<>(participants.values()); }
    }

    /** Another participant as the joiner sees it at the moment of joining. */
    public record Peer(Participant participant, List<Track> tracks) {}

    public record Joined(Participant self, List<Peer> peers) {}

    private static String key(String url, String room) {
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u + "\n" + room;
    }

    /** The room, or null when nobody is in it. */
    public static synchronized Room room(String url, String roomName) {
        return ROOMS.get(key(url, roomName));
    }

    /**
     * Joins {@code identity} to the room (made on first join). A participant already there under
     * the same identity is removed first, as LiveKit does with a duplicate identity.
     */
    public static Joined join(String url, String roomName, String identity, String name,
                              boolean autoSubscribe, Endpoint endpoint) {
        if (url == null || url.isBlank()) throw new IllegalArgumentException("no server URL");
        synchronized (Sfu.class) {
            Room room = ROOMS.computeIfAbsent(key(url, roomName), k -> new Room(url.trim(), roomName));
            synchronized (room) {
                Participant old = room.participants.get(identity);
                if (old != null) {
                    removeLocked(old);
                    old.endpoint.removed("duplicate identity");
                }
                Participant self = new Participant(identity, name, room, endpoint, autoSubscribe);
                List<Peer> peers = new ArrayList<>();
                for (Participant p : room.participants.values()) {
                    peers.add(new Peer(p, new ArrayList<>(p.tracks.values())));
                    p.endpoint.participantJoined(self);
                }
                room.participants.put(identity, self);
                return new Joined(self, peers);
            }
        }
    }

    /** A second participant joined from Java (another player's client), subscribed to everything. */
    public static RemoteParticipant joinRemote(String url, String roomName, String identity, String name) {
        RemoteParticipant remote = new RemoteParticipant();
        // Joins and lists the peers under the class lock, which every join and leave takes, so no
        // peer comes or goes in between.
        synchronized (Sfu.class) {
            remote.attach(join(url, roomName, identity, name != null ? name : identity, true, remote));
        }
        return remote;
    }

    /** Leaves the room: its tracks are unpublished for the others, then they hear it left. */
    public static void leave(Participant participant) {
        synchronized (Sfu.class) {
            Room room = participant.room;
            synchronized (room) {
                if (!participant.present) return;
                removeLocked(participant);
                // The room goes away as soon as its last participant leaves. A LiveKit server
                // keeps an empty room until its timeout runs out.
                if (room.participants.isEmpty()) ROOMS.remove(key(room.url, room.name));
            }
        }
    }

    private static void removeLocked(Participant participant) {
        Room room = participant.room;
        participant.present = false;
        room.participants.remove(participant.identity);
        for (Track track : new ArrayList<>(participant.tracks.values())) {
            participant.tracks.remove(track.sid);
            for (Participant other : room.participants.values()) other.endpoint.trackUnpublished(participant, track);
        }
        for (Participant other : room.participants.values()) other.endpoint.participantLeft(participant);
    }

    /** Publishes a track of {@code owner}; the others hear of it. */
    public static Track publish(Participant owner, String name, TrackKind kind, TrackSource source) {
        synchronized (owner.room) {
            if (!owner.present) throw new IllegalStateException(owner.identity + " is not in the room");
            Track track = new Track(name, kind, source, owner);
            owner.tracks.put(track.sid, track);
            for (Participant other : owner.room.participants.values()) {
                if (other != owner) other.endpoint.trackPublished(owner, track);
            }
            return track;
        }
    }

    /** Unpublishes the owner's track with that sid; false when it has none. */
    public static boolean unpublish(Participant owner, String trackSid) {
        synchronized (owner.room) {
            Track track = owner.tracks.remove(trackSid);
            if (track == null) return false;
            for (Participant other : owner.room.participants.values()) {
                if (other != owner) other.endpoint.trackUnpublished(owner, track);
            }
            return true;
        }
    }

    /** Forwards a frame of a published track to every subscribed participant; false when the track is not published. */
    public static boolean sendVideo(Track track, VideoFrame frame) {
        if (frame.width() <= 0 || frame.height() <= 0 || frame.rgba().length < frame.width() * frame.height() * 4) {
            throw new IllegalArgumentException("bad RGBA frame " + frame.width() + "x" + frame.height()
                + " with " + frame.rgba().length + " bytes");
        }
        return forward(track, frame.rgba().length, other -> other.endpoint.videoFrame(track, frame));
    }

    public static boolean sendAudio(Track track, AudioFrame frame) {
        if (frame.channels() <= 0 || frame.sampleRate() <= 0
                || frame.pcm().length < frame.samplesPerChannel() * frame.channels() * 2) {
            throw new IllegalArgumentException("bad PCM frame");
        }
        return forward(track, frame.pcm().length, other -> other.endpoint.audioFrame(track, frame));
    }

    private static boolean forward(Track track, int bytes, java.util.function.Consumer<Participant> deliver) {
        Participant owner = track.owner;
        // Bytes and packets are counted on the raw RGBA or PCM. A LiveKit server forwards encoded
        // media, so these counters do not match a real server's for the same frames.
        long packets = (bytes + PACKET_PAYLOAD - 1) / PACKET_PAYLOAD;
        synchronized (owner.room) {
            if (!owner.present || owner.tracks.get(track.sid) != track) return false;
            owner.bytesSent += bytes;
            owner.packetsSent += packets;
            owner.framesSent++;
            for (Participant other : owner.room.participants.values()) {
                // A participant without auto-subscribe never receives a frame here, because this
                // stub has no call to subscribe later. LiveKit lets a client subscribe to tracks
                // one by one.
                if (other == owner || !other.autoSubscribe) continue;
                other.bytesReceived += bytes;
                other.packetsReceived += packets;
                other.framesReceived++;
                deliver.accept(other);
            }
            return true;
        }
    }
}
