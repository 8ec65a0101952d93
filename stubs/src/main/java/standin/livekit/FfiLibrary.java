// Stand-in for the Rust core of LiveKit's FFI library: serves the FfiRequests the mod sends against the stand-in SFU, keeps numbered handles until drop_handle, and emits FfiEvents from one event thread.
package standin.livekit;

import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import livekit.proto.AudioFrameProto.AudioFrameBufferInfo;
import livekit.proto.AudioFrameProto.AudioFrameReceived;
import livekit.proto.AudioFrameProto.AudioStreamEOS;
import livekit.proto.AudioFrameProto.AudioStreamEvent;
import livekit.proto.AudioFrameProto.CaptureAudioFrameRequest;
import livekit.proto.AudioFrameProto.CaptureAudioFrameResponse;
import livekit.proto.AudioFrameProto.NewAudioSourceRequest;
import livekit.proto.AudioFrameProto.NewAudioSourceResponse;
import livekit.proto.AudioFrameProto.NewAudioStreamRequest;
import livekit.proto.AudioFrameProto.NewAudioStreamResponse;
import livekit.proto.AudioFrameProto.OwnedAudioFrameBuffer;
import livekit.proto.AudioFrameProto.OwnedAudioSource;
import livekit.proto.AudioFrameProto.OwnedAudioStream;
import livekit.proto.FfiProto.FfiEvent;
import livekit.proto.FfiProto.FfiRequest;
import livekit.proto.FfiProto.FfiResponse;
import livekit.proto.HandleProto.FfiHandle;
import livekit.proto.ParticipantProto.OwnedParticipant;
import livekit.proto.ParticipantProto.ParticipantInfo;
import livekit.proto.RoomProto.ConnectCallback;
import livekit.proto.RoomProto.ConnectRequest;
import livekit.proto.RoomProto.ConnectResponse;
import livekit.proto.RoomProto.ConnectionState;
import livekit.proto.RoomProto.ConnectionStateChanged;
import livekit.proto.RoomProto.DisconnectRequest;
import livekit.proto.RoomProto.DisconnectResponse;
import livekit.proto.RoomProto.GetSessionStatsCallback;
import livekit.proto.RoomProto.GetSessionStatsRequest;
import livekit.proto.RoomProto.GetSessionStatsResponse;
import livekit.proto.RoomProto.OwnedRoom;
import livekit.proto.RoomProto.ParticipantConnected;
import livekit.proto.RoomProto.ParticipantDisconnected;
import livekit.proto.RoomProto.PublishTrackCallback;
import livekit.proto.RoomProto.PublishTrackRequest;
import livekit.proto.RoomProto.PublishTrackResponse;
import livekit.proto.RoomProto.RoomEvent;
import livekit.proto.RoomProto.TrackPublished;
import livekit.proto.RoomProto.TrackSubscribed;
import livekit.proto.RoomProto.TrackUnpublished;
import livekit.proto.RoomProto.TrackUnsubscribed;
import livekit.proto.RoomProto.UnpublishTrackRequest;
import livekit.proto.RoomProto.UnpublishTrackResponse;
import livekit.proto.StatsProto.CandidatePairStats;
import livekit.proto.StatsProto.IceCandidateStats;
import livekit.proto.StatsProto.IceCandidateType;
import livekit.proto.StatsProto.RtcStats;
import livekit.proto.StatsProto.RtcStatsData;
import livekit.proto.TrackProto.CreateAudioTrackRequest;
import livekit.proto.TrackProto.CreateAudioTrackResponse;
import livekit.proto.TrackProto.CreateVideoTrackRequest;
import livekit.proto.TrackProto.CreateVideoTrackResponse;
import livekit.proto.TrackProto.OwnedTrack;
import livekit.proto.TrackProto.OwnedTrackPublication;
import livekit.proto.TrackProto.TrackInfo;
import livekit.proto.TrackProto.TrackKind;
import livekit.proto.TrackProto.TrackPublicationInfo;
import livekit.proto.TrackProto.TrackSource;
import livekit.proto.VideoFrameProto.CaptureVideoFrameRequest;
import livekit.proto.VideoFrameProto.CaptureVideoFrameResponse;
import livekit.proto.VideoFrameProto.NewVideoSourceRequest;
import livekit.proto.VideoFrameProto.NewVideoSourceResponse;
import livekit.proto.VideoFrameProto.NewVideoStreamRequest;
import livekit.proto.VideoFrameProto.NewVideoStreamResponse;
import livekit.proto.VideoFrameProto.OwnedVideoBuffer;
import livekit.proto.VideoFrameProto.OwnedVideoSource;
import livekit.proto.VideoFrameProto.OwnedVideoStream;
import livekit.proto.VideoFrameProto.VideoBufferInfo;
import livekit.proto.VideoFrameProto.VideoBufferType;
import livekit.proto.VideoFrameProto.VideoFrameReceived;
import livekit.proto.VideoFrameProto.VideoStreamEOS;
import livekit.proto.VideoFrameProto.VideoStreamEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class FfiLibrary {
    private static final Logger LOG = LoggerFactory.getLogger("LiveKit stand-in");
    // Never reused within a JVM, across dispose and initialize too, as the real library's ids.
    private static final AtomicLong HANDLE_IDS = new AtomicLong();
    private static final AtomicLong ASYNC_IDS = new AtomicLong();

    /** A request the library refuses: livekit_ffi_request then answers handle 0. */
    static final class FfiError extends RuntimeException {
        FfiError(String message) { super(message); }
    }

    /** A handle's object that frees or ends something when its handle is dropped. */
    private interface Owned {
        void release();
    }

    private record NativeBuffer(Memory memory) implements Owned {
        public void release() { memory.close(); }
    }

    private record LocalParticipantRef(Connection conn) {}

    private record RemoteParticipantRef(Connection conn, Sfu.Participant participant) {}

    private record PublicationRef(Sfu.Track track) {}

    private record RemoteTrackRef(Connection conn, Sfu.Track track) {}

    private static final class VideoSource {
        final int width, height;
        final List<LocalTrack> tracks = new CopyOnWriteArrayList<>();
        VideoSource(int width, int height) { this.width = width; this.height = height; }
    }

    private static final class AudioSource {
        final int sampleRate, channels;
        final List<LocalTrack> tracks = new CopyOnWriteArrayList<>();
        AudioSource(int sampleRate, int channels) { this.sampleRate = sampleRate; this.channels = channels; }
    }

    private static final class LocalTrack implements Owned {
        final String name;
        final TrackKind kind;
        final List<LocalTrack> feed; // the source's track list
        volatile Sfu.Track published;

        LocalTrack(String name, TrackKind kind, List<LocalTrack> feed) {
            this.name = name;
            this.kind = kind;
            this.feed = feed;
            feed.add(this);
        }

        /** Dropping the track stops the source feeding it; a publication stays until unpublished. */
        public void release() { feed.remove(this); }
    }

    private static final class VideoStream implements Owned {
        final Connection conn;
        final Sfu.Track track;
        long handle;

        VideoStream(Connection conn, Sfu.Track track) { this.conn = conn; this.track = track; }

        public void release() { conn.videoStreams.remove(this); }
    }

    private static final class AudioStream implements Owned {
        final Connection conn;
        final Sfu.Track track;
        final int sampleRate, channels; // 0: as the publisher sends
        long handle;

        AudioStream(Connection conn, Sfu.Track track, int sampleRate, int channels) {
            this.conn = conn;
            this.track = track;
            this.sampleRate = sampleRate;
            this.channels = channels;
        }

        public void release() { conn.audioStreams.remove(this); }
    }

    private final Map<Long, Object> handles = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "livekit-standin-events");
        t.setDaemon(true);
        return t;
    });
    private final Consumer<byte[]> sink;
    private volatile boolean disposed;

    /** @param sink where serialized FfiEvents go (FfiBridge.emit, the C callback) */
    FfiLibrary(Consumer<byte[]> sink) {
        this.sink = sink;
    }

    // ---------------------------------------------------------------- handles

    private long add(Object object) {
        long id = HANDLE_IDS.incrementAndGet();
        handles.put(id, object);
        return id;
    }

    private <T> T get(long id, Class<T> type, String request) {
        Object object = handles.get(id);
        if (!type.isInstance(object)) {
            throw new FfiError(request + ": " + id + " is not a live " + type.getSimpleName() + " handle");
        }
        return type.cast(object);
    }

    boolean drop(long id) {
        Object object = handles.remove(id);
        if (object == null) return false;
        if (object instanceof Owned owned) owned.release();
        return true;
    }

    int handleCount() {
        return handles.size();
    }

    /** Live handles by what they hold, e.g. {NativeBuffer=1, RemoteTrackRef=2}. */
    Map<String, Integer> handleKinds() {
        Map<String, Integer> kinds = new java.util.TreeMap<>();
        for (Object object : handles.values()) kinds.merge(object.getClass().getSimpleName(), 1, Integer::sum);
        return kinds;
    }

    private static FfiHandle handle(long id) {
        return FfiHandle.newBuilder().setId(id).build();
    }

    // ---------------------------------------------------------------- events

    /** Runs on the event thread, in order; events of a disposed library are dropped. */
    private void post(Runnable task) {
        if (disposed) return;
        try {
            events.execute(() -> {
                if (disposed) return;
                try {
                    task.run();
                } catch (RuntimeException e) {
                    LOG.error("event task failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            // disposed meanwhile
        }
    }

    private void emit(FfiEvent event) {
        if (!disposed) sink.accept(event.toByteArray());
    }

    private void emitRoom(RoomEvent.Builder event) {
        emit(FfiEvent.newBuilder().setRoomEvent(event).build());
    }

    // ---------------------------------------------------------------- requests

    /** {handle, address, length} of the serialized FfiResponse, or null when the request is refused. */
    long[] request(byte[] bytes) {
        FfiRequest request;
        try {
            request = FfiRequest.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            LOG.error("unreadable FfiRequest ({} bytes): {}", bytes.length, e.getMessage());
            return null;
        }
        FfiResponse response;
        try {
            response = serve(request);
        } catch (RuntimeException e) {
            LOG.warn("{} refused: {}", request.getMessageCase(), e.getMessage());
            return null;
        }
        byte[] out = response.toByteArray();
        Memory buffer = new Memory(Math.max(out.length, 1));
        buffer.write(0, out, 0, out.length);
        return new long[] {add(new NativeBuffer(buffer)), Pointer.nativeValue(buffer), out.length};
    }

    private FfiResponse serve(FfiRequest request) {
        FfiResponse.Builder response = FfiResponse.newBuilder();
        switch (request.getMessageCase()) {
            case CONNECT -> response.setConnect(connect(request.getConnect()));
            case DISCONNECT -> response.setDisconnect(disconnect(request.getDisconnect()));
            case PUBLISH_TRACK -> response.setPublishTrack(publishTrack(request.getPublishTrack()));
            case UNPUBLISH_TRACK -> response.setUnpublishTrack(unpublishTrack(request.getUnpublishTrack()));
            case GET_SESSION_STATS -> response.setGetSessionStats(sessionStats(request.getGetSessionStats()));
            case NEW_VIDEO_SOURCE -> response.setNewVideoSource(newVideoSource(request.getNewVideoSource()));
            case CREATE_VIDEO_TRACK -> response.setCreateVideoTrack(createVideoTrack(request.getCreateVideoTrack()));
            case CAPTURE_VIDEO_FRAME -> response.setCaptureVideoFrame(captureVideoFrame(request.getCaptureVideoFrame()));
            case NEW_VIDEO_STREAM -> response.setNewVideoStream(newVideoStream(request.getNewVideoStream()));
            case NEW_AUDIO_SOURCE -> response.setNewAudioSource(newAudioSource(request.getNewAudioSource()));
            case CREATE_AUDIO_TRACK -> response.setCreateAudioTrack(createAudioTrack(request.getCreateAudioTrack()));
            case CAPTURE_AUDIO_FRAME -> response.setCaptureAudioFrame(captureAudioFrame(request.getCaptureAudioFrame()));
            case NEW_AUDIO_STREAM -> response.setNewAudioStream(newAudioStream(request.getNewAudioStream()));
            // Every kind not listed is refused here with handle 0, including requests the real
            // library serves, such as publishing data or setting a subscription.
            default -> throw new FfiError("empty FfiRequest");
        }
        return response.build();
    }

    // ---- room

    private ConnectResponse connect(ConnectRequest request) {
        long asyncId = ASYNC_IDS.incrementAndGet();
        String url = request.getUrl();
        String token = request.getToken();
        boolean autoSubscribe = !request.getOptions().hasAutoSubscribe() || request.getOptions().getAutoSubscribe();
        post(() -> {
            ConnectCallback.Builder callback = ConnectCallback.newBuilder().setAsyncId(asyncId);
            Connection conn = new Connection(autoSubscribe);
            Sfu.Joined joined;
            try {
                Tokens.Grant grant = Tokens.read(token);
                joined = Sfu.join(url, grant.room(), grant.identity(), grant.name(), autoSubscribe, conn);
            } catch (IllegalArgumentException e) {
                LOG.warn("connect to {} refused: {}", url, e.getMessage());
                emit(FfiEvent.newBuilder().setConnect(callback.setError(e.getMessage())).build());
                return;
            }
            conn.self = joined.self();
            connections.add(conn);
            LOG.info("{} joined room '{}' at {} ({} already there)", conn.self.identity(),
                conn.self.room().name(), conn.self.room().url(), joined.peers().size());

            ConnectCallback.Result.Builder result = ConnectCallback.Result.newBuilder()
                .setRoom(OwnedRoom.newBuilder().setHandle(handle(add(conn))))
                .setLocalParticipant(OwnedParticipant.newBuilder()
                    .setHandle(handle(add(new LocalParticipantRef(conn))))
                    .setInfo(info(conn.self)));
            for (Sfu.Peer peer : joined.peers()) {
                ConnectCallback.ParticipantWithTracks.Builder entry = ConnectCallback.ParticipantWithTracks.newBuilder()
                    .setParticipant(remoteParticipant(conn, peer.participant()));
                for (Sfu.Track track : peer.tracks()) entry.addPublications(publication(track));
                result.addParticipants(entry);
            }
            emit(FfiEvent.newBuilder().setConnect(callback.setResult(result)).build());
            emitRoom(RoomEvent.newBuilder().setConnectionStateChanged(
                ConnectionStateChanged.newBuilder().setState(ConnectionState.CONN_CONNECTED)));
            if (autoSubscribe) {
                for (Sfu.Peer peer : joined.peers()) {
                    for (Sfu.Track track : peer.tracks()) emitRoom(subscribed(conn, track));
                }
            }
        });
        return ConnectResponse.newBuilder().setAsyncId(asyncId).build();
    }

    private DisconnectResponse disconnect(DisconnectRequest request) {
        Connection conn = get(request.getRoomHandle(), Connection.class, "disconnect");
        // Leaves at once and answers with no async id or callback, unlike the real library, whose
        // disconnect completes later through a DisconnectCallback.
        conn.leave();
        return DisconnectResponse.getDefaultInstance();
    }

    private PublishTrackResponse publishTrack(PublishTrackRequest request) {
        Connection conn = get(request.getLocalParticipantHandle(), LocalParticipantRef.class, "publish_track").conn();
        LocalTrack track = get(request.getTrackHandle(), LocalTrack.class, "publish_track");
        TrackSource source = request.getOptions().hasSource() ? request.getOptions().getSource()
            : track.kind == TrackKind.KIND_VIDEO ? TrackSource.SOURCE_CAMERA : TrackSource.SOURCE_SCREENSHARE_AUDIO;
        long asyncId = ASYNC_IDS.incrementAndGet();
        post(() -> {
            PublishTrackCallback.Builder callback = PublishTrackCallback.newBuilder().setAsyncId(asyncId);
            if (!conn.live) {
                callback.setError("not connected");
            } else if (track.published != null) {
                callback.setError("track already published as " + track.published.sid());
            } else {
                try {
                    Sfu.Track published = Sfu.publish(conn.self, track.name, track.kind, source);
                    track.published = published;
                    conn.published.put(published.sid(), track);
                    callback.setPublication(publication(published));
                    LOG.info("{} published {} '{}' ({})", conn.self.identity(), published.sid(), track.name, source);
                } catch (IllegalStateException e) {
                    callback.setError(e.getMessage());
                }
            }
            emit(FfiEvent.newBuilder().setPublishTrack(callback).build());
        });
        return PublishTrackResponse.newBuilder().setAsyncId(asyncId).build();
    }

    private UnpublishTrackResponse unpublishTrack(UnpublishTrackRequest request) {
        Connection conn = get(request.getLocalParticipantHandle(), LocalParticipantRef.class, "unpublish_track").conn();
        String sid = request.getTrackSid();
        // Done synchronously with no callback, and an unknown sid is refused with handle 0; the
        // real library answers with an async id and reports the outcome in an
        // UnpublishTrackCallback.
        LocalTrack track = conn.published.remove(sid);
        if (track == null || !Sfu.unpublish(conn.self, sid)) throw new FfiError("no published track " + sid);
        track.published = null;
        LOG.info("{} unpublished {} '{}'", conn.self.identity(), sid, track.name);
        return UnpublishTrackResponse.getDefaultInstance();
    }

    private GetSessionStatsResponse sessionStats(GetSessionStatsRequest request) {
        Connection conn = get(request.getRoomHandle(), Connection.class, "get_session_stats");
        // No async id is set in the response or the callback, unlike the real library, which pairs
        // them by async_id; the stats are three made-up entries per transport.
        post(() -> {
            GetSessionStatsCallback.Builder callback = GetSessionStatsCallback.newBuilder();
            if (!conn.live) {
                callback.setError("not connected");
            } else {
                Sfu.Counters c = conn.self.counters();
                String sid = conn.self.sid();
                callback.setResult(GetSessionStatsCallback.Result.newBuilder()
                    .addAllPublisherStats(candidatePair("PUB_" + sid, c.packetsSent(), c.bytesSent(), 0, 0))
                    .addAllSubscriberStats(candidatePair("SUB_" + sid, 0, 0, c.packetsReceived(), c.bytesReceived())));
            }
            emit(FfiEvent.newBuilder().setGetSessionStats(callback).build());
        });
        return GetSessionStatsResponse.getDefaultInstance();
    }

    /**
     * One transport's ICE pair: the SFU runs in this process, so both ends are host candidates
     * over UDP and the pair carries what the SFU counted for the participant.
     */
    private static List<RtcStats> candidatePair(String transport, long packetsSent, long bytesSent,
                                                long packetsReceived, long bytesReceived) {
        String local = "IC_" + transport + "_local";
        String remote = "IC_" + transport + "_remote";
        IceCandidateStats host = IceCandidateStats.newBuilder()
            .setCandidateType(IceCandidateType.HOST).setProtocol("udp").build();
        return List.of(
            RtcStats.newBuilder().setLocalCandidate(RtcStats.LocalCandidate.newBuilder()
                .setRtc(RtcStatsData.newBuilder().setId(local)).setCandidate(host)).build(),
            RtcStats.newBuilder().setRemoteCandidate(RtcStats.RemoteCandidate.newBuilder()
                .setRtc(RtcStatsData.newBuilder().setId(remote)).setCandidate(host)).build(),
            RtcStats.newBuilder().setCandidatePair(RtcStats.CandidatePair.newBuilder()
                .setCandidatePair(CandidatePairStats.newBuilder()
                    .setLocalCandidateId(local).setRemoteCandidateId(remote).setNominated(true)
                    .setPacketsSent(packetsSent).setBytesSent(bytesSent)
                    .setPacketsReceived(packetsReceived).setBytesReceived(bytesReceived))).build());
    }

    // ---- video

    private NewVideoSourceResponse newVideoSource(NewVideoSourceRequest request) {
        VideoSource source = new VideoSource(request.getResolution().getWidth(), request.getResolution().getHeight());
        return NewVideoSourceResponse.newBuilder()
            .setSource(OwnedVideoSource.newBuilder().setHandle(handle(add(source)))).build();
    }

    private CreateVideoTrackResponse createVideoTrack(CreateVideoTrackRequest request) {
        VideoSource source = get(request.getSourceHandle(), VideoSource.class, "create_video_track");
        LocalTrack track = new LocalTrack(request.getName(), TrackKind.KIND_VIDEO, source.tracks);
        return CreateVideoTrackResponse.newBuilder().setTrack(OwnedTrack.newBuilder()
            .setHandle(handle(add(track)))
            .setInfo(TrackInfo.newBuilder().setName(track.name).setKind(track.kind))).build();
    }

    /** Copies the RGBA pixels at data_ptr (row by row when the stride is wider) and forwards them. */
    private CaptureVideoFrameResponse captureVideoFrame(CaptureVideoFrameRequest request) {
        VideoSource source = get(request.getSourceHandle(), VideoSource.class, "capture_video_frame");
        VideoBufferInfo buffer = request.getBuffer();
        // Only RGBA is taken; the real library also accepts other layouts such as I420 or NV12 and
        // converts them.
        if (buffer.getType() != VideoBufferType.RGBA) throw new FfiError("only RGBA buffers are taken");
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        if (width <= 0 || height <= 0 || buffer.getDataPtr() == 0) {
            throw new FfiError("empty frame " + width + "x" + height);
        }
        int row = width * 4;
        int stride = buffer.getStride() > 0 ? buffer.getStride() : row;
        if (stride < row) throw new FfiError("stride " + stride + " < " + row);
        Pointer pixels = new Pointer(buffer.getDataPtr());
        byte[] rgba;
        if (stride == row) {
            rgba = pixels.getByteArray(0, row * height);
        } else {
            rgba = new byte[row * height];
            for (int y = 0; y < height; y++) pixels.read((long) y * stride, rgba, y * row, row);
        }
        Sfu.VideoFrame frame = new Sfu.VideoFrame(width, height, rgba);
        for (LocalTrack track : source.tracks) {
            Sfu.Track published = track.published;
            if (published != null) Sfu.sendVideo(published, frame);
        }
        return CaptureVideoFrameResponse.getDefaultInstance();
    }

    private NewVideoStreamResponse newVideoStream(NewVideoStreamRequest request) {
        RemoteTrackRef ref = get(request.getTrackHandle(), RemoteTrackRef.class, "new_video_stream");
        if (ref.track().kind() != TrackKind.KIND_VIDEO) throw new FfiError("new_video_stream: not a video track");
        // The request's format and stride options are ignored, so frames always arrive as tightly
        // packed RGBA, whereas the real library can convert to the requested format.
        VideoStream stream = new VideoStream(ref.conn(), ref.track());
        stream.handle = add(stream);
        ref.conn().videoStreams.add(stream);
        return NewVideoStreamResponse.newBuilder()
            .setStream(OwnedVideoStream.newBuilder().setHandle(handle(stream.handle))).build();
    }

    // ---- audio

    private NewAudioSourceResponse newAudioSource(NewAudioSourceRequest request) {
        AudioSource source = new AudioSource(request.getSampleRate(), request.getNumChannels());
        return NewAudioSourceResponse.newBuilder()
            .setSource(OwnedAudioSource.newBuilder().setHandle(handle(add(source)))).build();
    }

    private CreateAudioTrackResponse createAudioTrack(CreateAudioTrackRequest request) {
        AudioSource source = get(request.getSourceHandle(), AudioSource.class, "create_audio_track");
        LocalTrack track = new LocalTrack(request.getName(), TrackKind.KIND_AUDIO, source.tracks);
        return CreateAudioTrackResponse.newBuilder().setTrack(OwnedTrack.newBuilder()
            .setHandle(handle(add(track)))
            .setInfo(TrackInfo.newBuilder().setName(track.name).setKind(track.kind))).build();
    }

    /** Copies the interleaved 16-bit samples at data_ptr and forwards them. */
    private CaptureAudioFrameResponse captureAudioFrame(CaptureAudioFrameRequest request) {
        AudioSource source = get(request.getSourceHandle(), AudioSource.class, "capture_audio_frame");
        AudioFrameBufferInfo buffer = request.getBuffer();
        int channels = buffer.getNumChannels() > 0 ? buffer.getNumChannels() : source.channels;
        int sampleRate = buffer.getSampleRate() > 0 ? buffer.getSampleRate() : source.sampleRate;
        int samples = buffer.getSamplesPerChannel();
        if (channels <= 0 || sampleRate <= 0 || samples <= 0 || buffer.getDataPtr() == 0) {
            throw new FfiError("empty audio frame");
        }
        byte[] pcm = new Pointer(buffer.getDataPtr()).getByteArray(0, samples * channels * 2);
        Sfu.AudioFrame frame = new Sfu.AudioFrame(sampleRate, channels, samples, pcm);
        for (LocalTrack track : source.tracks) {
            Sfu.Track published = track.published;
            if (published != null) Sfu.sendAudio(published, frame);
        }
        return CaptureAudioFrameResponse.getDefaultInstance();
    }

    private NewAudioStreamResponse newAudioStream(NewAudioStreamRequest request) {
        RemoteTrackRef ref = get(request.getTrackHandle(), RemoteTrackRef.class, "new_audio_stream");
        if (ref.track().kind() != TrackKind.KIND_AUDIO) throw new FfiError("new_audio_stream: not an audio track");
        AudioStream stream = new AudioStream(ref.conn(), ref.track(), request.getSampleRate(), request.getNumChannels());
        stream.handle = add(stream);
        ref.conn().audioStreams.add(stream);
        return NewAudioStreamResponse.newBuilder()
            .setStream(OwnedAudioStream.newBuilder().setHandle(handle(stream.handle))).build();
    }

    /**
     * The frame as the stream asked for it: channels remixed (each output channel takes the
     * matching source channel, the last one when there are fewer; mono takes the mean) and the
     * rate changed by linear interpolation.
     */
    static short[] convert(Sfu.AudioFrame frame, int sampleRate, int channels) {
        int srcRate = frame.sampleRate();
        int srcChannels = frame.channels();
        int srcSamples = frame.samplesPerChannel();
        ShortBuffer in = ByteBuffer.wrap(frame.pcm()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int outSamples = (int) Math.round((double) srcSamples * sampleRate / srcRate);
        short[] out = new short[outSamples * channels];
        for (int i = 0; i < outSamples; i++) {
            double position = (double) i * srcRate / sampleRate;
            int i0 = Math.min((int) position, srcSamples - 1);
            int i1 = Math.min(i0 + 1, srcSamples - 1);
            double fraction = position - i0;
            for (int c = 0; c < channels; c++) {
                double a = sample(in, i0, c, srcChannels, channels);
                double b = sample(in, i1, c, srcChannels, channels);
                out[i * channels + c] = (short) Math.max(Short.MIN_VALUE,
                    Math.min(Short.MAX_VALUE, Math.round(a + (b - a) * fraction)));
            }
        }
        return out;
    }

    private static double sample(ShortBuffer in, int index, int channel, int srcChannels, int channels) {
        if (channels == 1 && srcChannels > 1) {
            double sum = 0;
            for (int c = 0; c < srcChannels; c++) sum += in.get(index * srcChannels + c);
            return sum / srcChannels;
        }
        return in.get(index * srcChannels + Math.min(channel, srcChannels - 1));
    }

    // ---- messages

    private static ParticipantInfo info(Sfu.Participant participant) {
        // Only the identity is filled in; the real library also sends sid, name and metadata.
        return ParticipantInfo.newBuilder().setIdentity(participant.identity()).build();
    }

    private OwnedParticipant remoteParticipant(Connection conn, Sfu.Participant participant) {
        return OwnedParticipant.newBuilder()
            .setHandle(handle(add(new RemoteParticipantRef(conn, participant))))
            .setInfo(info(participant)).build();
    }

    private OwnedTrackPublication publication(Sfu.Track track) {
        return OwnedTrackPublication.newBuilder()
            .setHandle(handle(add(new PublicationRef(track))))
            .setInfo(TrackPublicationInfo.newBuilder()
                .setSid(track.sid()).setName(track.name()).setKind(track.kind()).setSource(track.source()))
            .build();
    }

    private RoomEvent.Builder subscribed(Connection conn, Sfu.Track track) {
        return RoomEvent.newBuilder().setTrackSubscribed(TrackSubscribed.newBuilder()
            .setParticipantIdentity(track.owner().identity())
            .setTrack(OwnedTrack.newBuilder()
                .setHandle(handle(add(new RemoteTrackRef(conn, track))))
                .setInfo(TrackInfo.newBuilder().setSid(track.sid()).setName(track.name()).setKind(track.kind()))));
    }

    // ---------------------------------------------------------------- connections

    /** One connect of this library: a participant in an SFU room, and what the SFU tells it as FfiEvents. */
    private final class Connection implements Sfu.Endpoint, Owned {
        final boolean autoSubscribe;
        volatile Sfu.Participant self;
        volatile boolean live = true;
        final List<VideoStream> videoStreams = new CopyOnWriteArrayList<>();
        final List<AudioStream> audioStreams = new CopyOnWriteArrayList<>();
        final Map<String, LocalTrack> published = new ConcurrentHashMap<>(); // by sid

        Connection(boolean autoSubscribe) {
            this.autoSubscribe = autoSubscribe;
        }

        void leave() {
            if (!live) return;
            live = false;
            connections.remove(this);
            for (LocalTrack track : published.values()) track.published = null;
            published.clear();
            if (self != null) {
                Sfu.leave(self);
                LOG.info("{} left room '{}'", self.identity(), self.room().name());
            }
        }

        /** Dropping the room handle leaves the room, as dropping the real FfiRoom does. */
        public void release() { leave(); }

        @Override
        public void participantJoined(Sfu.Participant participant) {
            post(() -> {
                if (!live) return;
                emitRoom(RoomEvent.newBuilder().setParticipantConnected(
                    ParticipantConnected.newBuilder().setInfo(remoteParticipant(this, participant))));
            });
        }

        @Override
        public void participantLeft(Sfu.Participant participant) {
            post(() -> {
                if (!live) return;
                emitRoom(RoomEvent.newBuilder().setParticipantDisconnected(
                    ParticipantDisconnected.newBuilder().setParticipantIdentity(participant.identity())));
            });
        }

        @Override
        public void trackPublished(Sfu.Participant owner, Sfu.Track track) {
            post(() -> {
                if (!live) return;
                emitRoom(RoomEvent.newBuilder().setTrackPublished(TrackPublished.newBuilder()
                    .setParticipantIdentity(owner.identity()).setPublication(publication(track))));
                if (autoSubscribe) emitRoom(subscribed(this, track));
            });
        }

        @Override
        public void trackUnpublished(Sfu.Participant owner, Sfu.Track track) {
            post(() -> {
                if (!live) return;
                for (VideoStream stream : videoStreams) {
                    if (stream.track != track) continue;
                    videoStreams.remove(stream);
                    emit(FfiEvent.newBuilder().setVideoStreamEvent(VideoStreamEvent.newBuilder()
                        .setStreamHandle(stream.handle).setEos(VideoStreamEOS.getDefaultInstance())).build());
                }
                for (AudioStream stream : audioStreams) {
                    if (stream.track != track) continue;
                    audioStreams.remove(stream);
                    emit(FfiEvent.newBuilder().setAudioStreamEvent(AudioStreamEvent.newBuilder()
                        .setStreamHandle(stream.handle).setEos(AudioStreamEOS.getDefaultInstance())).build());
                }
                if (autoSubscribe) {
                    emitRoom(RoomEvent.newBuilder().setTrackUnsubscribed(TrackUnsubscribed.newBuilder()
                        .setParticipantIdentity(owner.identity()).setTrackSid(track.sid())));
                }
                emitRoom(RoomEvent.newBuilder().setTrackUnpublished(TrackUnpublished.newBuilder()
                    .setParticipantIdentity(owner.identity()).setPublicationSid(track.sid())));
            });
        }

        /** Each of this connection's streams of the track gets the pixels in a buffer it owns until its handle is dropped. */
        @Override
        public void videoFrame(Sfu.Track track, Sfu.VideoFrame frame) {
            post(() -> {
                if (!live) return;
                for (VideoStream stream : videoStreams) {
                    if (stream.track != track) continue;
                    int size = frame.width() * frame.height() * 4;
                    Memory pixels = new Memory(size);
                    pixels.write(0, frame.rgba(), 0, size);
                    long buffer = add(new NativeBuffer(pixels));
                    emit(FfiEvent.newBuilder().setVideoStreamEvent(VideoStreamEvent.newBuilder()
                        .setStreamHandle(stream.handle)
                        .setFrameReceived(VideoFrameReceived.newBuilder().setBuffer(OwnedVideoBuffer.newBuilder()
                            .setHandle(handle(buffer))
                            .setInfo(VideoBufferInfo.newBuilder()
                                .setType(VideoBufferType.RGBA).setWidth(frame.width()).setHeight(frame.height())
                                .setDataPtr(Pointer.nativeValue(pixels)).setStride(frame.width() * 4)))))
                        .build());
                }
            });
        }

        @Override
        public void audioFrame(Sfu.Track track, Sfu.AudioFrame frame) {
            post(() -> {
                if (!live) return;
                for (AudioStream stream : audioStreams) {
                    if (stream.track != track) continue;
                    int rate = stream.sampleRate > 0 ? stream.sampleRate : frame.sampleRate();
                    int channels = stream.channels > 0 ? stream.channels : frame.channels();
                    short[] samples = convert(frame, rate, channels);
                    if (samples.length == 0) continue;
                    Memory pcm = new Memory(samples.length * 2L);
                    pcm.write(0, samples, 0, samples.length);
                    long buffer = add(new NativeBuffer(pcm));
                    emit(FfiEvent.newBuilder().setAudioStreamEvent(AudioStreamEvent.newBuilder()
                        .setStreamHandle(stream.handle)
                        .setFrameReceived(AudioFrameReceived.newBuilder().setFrame(OwnedAudioFrameBuffer.newBuilder()
                            .setHandle(handle(buffer))
                            .setInfo(AudioFrameBufferInfo.newBuilder()
                                .setDataPtr(Pointer.nativeValue(pcm)).setNumChannels(channels)
                                .setSampleRate(rate).setSamplesPerChannel(samples.length / channels)))))
                        .build());
                }
            });
        }

        @Override
        public void removed(String reason) {
            live = false;
            connections.remove(this);
            LOG.info("{} removed from room '{}': {}", self != null ? self.identity() : "?",
                self != null ? self.room().name() : "?", reason);
            post(() -> emitRoom(RoomEvent.newBuilder().setConnectionStateChanged(
                ConnectionStateChanged.newBuilder().setState(ConnectionState.CONN_DISCONNECTED))));
        }
    }

    // ---------------------------------------------------------------- dispose

    /** Leaves every room and frees every handle; no event is emitted afterwards. */
    void dispose() {
        disposed = true;
        events.shutdownNow();
        try {
            events.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Connection conn : new ArrayList<>(connections)) conn.leave();
        for (Long id : new ArrayList<>(handles.keySet())) drop(id);
    }
}
