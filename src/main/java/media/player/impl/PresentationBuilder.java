/*
 * Turns the track list of a MediaService into a self-describing presentation. Besides the source's
 * own streams, it creates two in-memory streams: one carries a single sample of encoded scene
 * commands, and the other carries a single sample of object descriptors, one per supported track.
 * The constructor does all of this in a fixed order: it classifies the tracks, chooses the base
 * stream, allocates the two new stream ids, then builds the initial descriptor bytes, the scene
 * sample and the descriptor sample, registering each stream with the source. Afterwards getStream
 * routes a stream id either to a generated buffer or back to the source.
 */
package media.player.impl;

import java.io.IOException;
import java.util.Hashtable;

public class PresentationBuilder {
    private static final float[] channelWeights = new float[] {0.3F, 0.0F, 0.7F};
    private MediaService source;
    private StreamInfo[] tracks;
    private byte[] odData;
    private int sceneStreamId;
    private EsDescriptor objectDescriptor;
    private byte[] sceneData;
    private SampleBuffer sceneStream;
    private int dataStreamId;
    private EsDescriptor dataDescriptor;
    private byte[] streamData;
    private SampleBuffer dataStream;
    /**
     * Shared by the scene command encoder and, as its decoder-specific info, by the scene stream's
     * decoder config.
     */
    private BoxContext cache;
    private Hashtable contextTable;
    /**
     * primaryTimescale, secondaryTimescale and auxTimescale hold stream ids. Zero means none has
     * been chosen yet, and computeTimescales then fills each from the first matching track.
     */
    private int primaryTimescale;
    private int secondaryTimescale;
    private int auxTimescale;
    private int baseStreamId;

    public PresentationBuilder(MediaService source) throws IOException {
        this(source, 0, 0);
    }

    /**
     * Non-zero primaryTimescale and secondaryTimescale arguments are kept instead of being taken
     * from the tracks.
     */
    public PresentationBuilder(MediaService source, int primaryTimescale, int secondaryTimescale) throws IOException {
        this.source = null;
        this.tracks = null;
        this.odData = null;
        this.objectDescriptor = null;
        this.sceneData = null;
        this.sceneStream = null;
        this.dataDescriptor = null;
        this.streamData = null;
        this.dataStream = null;
        this.cache = null;
        this.contextTable = null;
        this.primaryTimescale = 0;
        this.secondaryTimescale = 0;
        this.auxTimescale = 0;
        this.baseStreamId = 0;
        this.contextTable = new Hashtable();
        this.source = source;
        this.primaryTimescale = primaryTimescale;
        this.secondaryTimescale = secondaryTimescale;
        this.cache = new BoxContext(10, 10, true);
        this.tracks = this.source.getStreamInfos();
        if(this.tracks == null) {
            throw new IOException("Playback of this content type is not supported");
        } else {
            this.computeTimescales();
            if(source.usesBaseStream()) {
                this.findBaseStreamId();
            } else {
                this.baseStreamId = 0;
            }

            // The passed-in ids also count here. Example: track ids 1 and 2 with primaryTimescale
            // 5 give scene id 6 and data id 7.
            int maxStreamId = 0;
            if(this.primaryTimescale > maxStreamId) {
                maxStreamId = this.primaryTimescale;
            }

            if(this.secondaryTimescale > maxStreamId) {
                maxStreamId = this.secondaryTimescale;
            }

            int i;
            int k;
            for(i = 0; i < this.tracks.length; ++i) {
                k = this.tracks[i].getStreamId();
                if(k > maxStreamId) {
                    maxStreamId = k;
                }
            }

            // the generated streams take ids above every track id
            this.sceneStreamId = maxStreamId + 1;
            this.dataStreamId = maxStreamId + 2;
            // Must follow the id assignments above, because the descriptors embed sceneStreamId,
            // dataStreamId and baseStreamId.
            this.odData = this.buildObjectDescriptorData();
            this.sceneData = this.buildSceneData();
            // i and k are reused as the sample count: each generated stream has one sample at time
            // 0.
            i = 1;
            byte[][] sceneSamples = new byte[i][];
            int[] sceneSizes = new int[i];
            long[] sceneTimes = new long[i];
            sceneSamples[0] = this.sceneData;
            sceneSizes[0] = this.sceneData.length;
            sceneTimes[0] = 0L;
            // The last argument marks whether this is the base stream. When addSceneStream returns
            // false, the buffer is kept but flagged as ignored.
            this.sceneStream = new SampleBuffer(i, sceneSamples, sceneSizes, sceneTimes, this.sceneStreamId == this.baseStreamId);
            this.sceneStream.setIgnored(!this.source.addSceneStream(this.sceneStream));
            this.streamData = this.buildStreamData();
            k = 1;
            byte[][] dataSamples = new byte[k][];
            int[] dataSizes = new int[k];
            long[] dataTimes = new long[k];
            dataSamples[0] = this.streamData;
            dataSizes[0] = this.streamData.length;
            dataTimes[0] = 0L;
            this.dataStream = new SampleBuffer(k, dataSamples, dataSizes, dataTimes, this.dataStreamId == this.baseStreamId);
            this.dataStream.setIgnored(!this.source.addDataStream(this.dataStream));
        }
    }

    /**
     * These three factories build the request that buildSceneData adds per track class. Kinds 1, 2
     * and 3 match the descriptor ids that buildStreamData uses for the same classes.
     */
    public static final ChainNode createDataWrapper(int kind) {
        DataNode node = new DataNode(kind);
        ChainNode chain = new ChainNode(node);
        return chain;
    }

    public static final PairNode createSceneWrapper(int kind) {
        SplitNode split = new SplitNode(kind);
        TwoInputNode input = new TwoInputNode(split);
        EndNode end = new EndNode();
        PairNode pair = new PairNode(input, end);
        return pair;
    }

    public static final PairNode createWrapper(int kind) {
        WrapperInputNode node = new WrapperInputNode(kind);
        TwoInputNode input = new TwoInputNode(node);
        EndNode end = new EndNode();
        PairNode pair = new PairNode(input, end);
        return pair;
    }

    /**
     * Adds one request per supported track, tested in this order: object type 32 or 194, then
     * stream type 5, then object type 108 or 109; other tracks get no request. Because object type
     * is tested first, a type-32 track with stream type 5 falls into the first class.
     */
    private byte[] buildSceneData() {
        RequestGroup group = new RequestGroup(1, this.cache, this.contextTable);
        GroupCommand command = new GroupCommand(group);
        CommandWriter writer = new CommandWriter(command);

        for(int i = 0; i < this.tracks.length; ++i) {
            Object request = null;
            if(this.tracks[i].getObjectType() == 32 || this.tracks[i].getObjectType() == 194) {
                request = createWrapper(1);
            } else if(this.tracks[i].getStreamType() == 5) {
                request = createDataWrapper(2);
            } else {
                if(this.tracks[i].getObjectType() != 108 && this.tracks[i].getObjectType() != 109) {
                    continue;
                }

                request = createSceneWrapper(3);
            }

            group.add((MediaRequest)request);
        }

        // The source may contribute one more request; null means none.
        MediaRequest extraRequest = this.source.createExtraRequest(this.cache, this.contextTable);
        if(extraRequest != null) {
            group.add(extraRequest);
        }

        try {
            // Encodes into a 5000-byte writer and copies only the getLength bytes actually
            // written.
            BitReader output = new BitReader(5000);
            writer.write(output, this.cache, this.contextTable);
            int length = output.getLength();
            byte[] result = new byte[length];
            System.arraycopy(output.getBuffer(), 0, result, 0, result.length);
            return result;
        } catch (SceneParseException e) {
            throw new IllegalStateException("Scene commands could not be encoded", e);
        }
    }

    /**
     * Builds the initial descriptor from two parts, wrapped in one LinearSequence. The scene
     * stream has object type 1, stream type 3, buffer size 5000, zero bitrates and the cache as
     * decoder info. The data stream has object type 255, stream type 1 and no decoder info. Only
     * the scene stream refers to the base stream for its clock, and only when a base stream
     * exists.
     */
    private byte[] buildObjectDescriptorData() {
        DecoderConfigDescriptor sceneConfig = new DecoderConfigDescriptor(1, 3, 5000, 0L, 0L, this.cache);
        Extras sceneExtras = new Extras();
        if(this.baseStreamId != 0) {
            this.objectDescriptor = new EsDescriptor(this.sceneStreamId, sceneConfig, sceneExtras, this.baseStreamId);
        } else {
            this.objectDescriptor = new EsDescriptor(this.sceneStreamId, sceneConfig, sceneExtras);
        }

        DecoderConfigDescriptor dataConfig = new DecoderConfigDescriptor(255, 1, 5000, 0L, 0L, (BaseDescriptor)null);
        Extras dataExtras = new Extras();
        this.dataDescriptor = new EsDescriptor(this.dataStreamId, dataConfig, dataExtras);
        LinearSequence sequence = new LinearSequence(1, this.objectDescriptor, this.dataDescriptor);
        Descriptor descriptor = sequence;
        return descriptor.toBytes();
    }

    /**
     * Emits one object descriptor per supported track, using the same classes as buildSceneData
     * with ids 1, 2 and 3. For the first two classes, the announced stream id is replaced by
     * secondaryTimescale or primaryTimescale when that is set. So with two stream-type-5 tracks 3
     * and 4 and no ids passed in, both are announced as 3.
     */
    private byte[] buildStreamData() {
        OdAccessUnit chunk = new OdAccessUnit();

        for(int i = 0; i < this.tracks.length; ++i) {
            byte descriptorId = 0;
            int streamId = this.tracks[i].getStreamId();
            if(this.tracks[i].getObjectType() == 32 || this.tracks[i].getObjectType() == 194) {
                descriptorId = 1;
                if(this.secondaryTimescale != 0) {
                    streamId = this.secondaryTimescale;
                }
            } else if(this.tracks[i].getStreamType() == 5) {
                descriptorId = 2;
                if(this.primaryTimescale != 0) {
                    streamId = this.primaryTimescale;
                }
            } else if(this.tracks[i].getObjectType() == 108 || this.tracks[i].getObjectType() == 109) {
                descriptorId = 3;
            } else {
                if(this.tracks[i].getStreamType() != 3 && this.tracks[i].getStreamType() != 1) {
                }
                continue;
            }

            BaseDescriptor decoderInfo = null;
            byte[] decoderInfoBytes = this.tracks[i].getDecoderInfo();
            if(decoderInfoBytes != null) {
                decoderInfo = new BaseDescriptor(decoderInfoBytes, 0, decoderInfoBytes.length);
            }

            DecoderConfigDescriptor config = new DecoderConfigDescriptor(this.tracks[i].getObjectType(), this.tracks[i].getStreamType(), this.tracks[i].getBufferSize(), 0L, 0L, decoderInfo);
            Extras extras = new Extras();
            EsDescriptor esDescriptor = null;
            // Tracks other than the base stream carry an OCR reference to it; with no base stream
            // (0), none do.
            if(streamId != this.baseStreamId && this.baseStreamId != 0) {
                esDescriptor = new EsDescriptor(streamId, config, extras, this.baseStreamId);
            } else {
                esDescriptor = new EsDescriptor(streamId, config, extras);
            }

            ObjectDescriptor od = new ObjectDescriptor(descriptorId, esDescriptor);
            ArrayBox box = new ArrayBox(od);
            // All descriptors go into one access unit at time 0, each wrapped in an ArrayBox.
            chunk.add(0L, box);
        }

        return chunk.toBytes();
    }

    /**
     * The generated ids return the in-memory buffers. Any other id is opened from the source and
     * flagged when it is the base stream.
     */
    public Channel getStream(int streamId) throws IOException {
        if(streamId == this.sceneStreamId) {
            return this.sceneStream;
        } else if(streamId == this.dataStreamId) {
            return this.dataStream;
        } else {
            return streamId == this.baseStreamId ? this.source.openStream(streamId, true): this.source.openStream(streamId, false);
        }
    }

    public byte[] getObjectData() {
        return this.odData;
    }

    /**
     * When the source uses no base stream the field is 0, so only id 0 matches.
     */
    public boolean isBaseStreamId(int streamId) {
        return streamId == this.baseStreamId?true:false;
    }

    /**
     * Tests object type 32 or 194 first, then stream type 5, then object type 108 or 109, filling
     * each slot only while it is still 0.
     */
    private void computeTimescales() {
        for(int i = 0; i < this.tracks.length; ++i) {
            int streamId = this.tracks[i].getStreamId();
            if(this.tracks[i].getObjectType() != 32 && this.tracks[i].getObjectType() != 194) {
                if(this.tracks[i].getStreamType() == 5) {
                    if(this.primaryTimescale == 0) {
                        this.primaryTimescale = streamId;
                    }
                } else if((this.tracks[i].getObjectType() == 108 || this.tracks[i].getObjectType() == 109) && this.auxTimescale == 0) {
                    this.auxTimescale = streamId;
                }
            } else if(this.secondaryTimescale == 0) {
                this.secondaryTimescale = streamId;
            }
        }

    }

    /**
     * While the field is 0 it takes the current track's id. Each later stream-type-5 track outside
     * object types 32 and 194 overwrites it, so the last such track wins.
     */
    private void findBaseStreamId() {
        this.baseStreamId = 0;

        // the first track is the default, a stream of type 5 takes precedence
        for(int i = 0; i < this.tracks.length; ++i) {
            int streamId = this.tracks[i].getStreamId();
            if(this.baseStreamId == 0) {
                this.baseStreamId = streamId;
            }

            if(this.tracks[i].getObjectType() != 32 && this.tracks[i].getObjectType() != 194) {
                if(this.tracks[i].getStreamType() == 5) {
                    this.baseStreamId = streamId;
                } else if(this.tracks[i].getObjectType() == 108 || this.tracks[i].getObjectType() == 109) {}
            }
        }

    }
}
