/*
 * Encodes and decodes the TL messages for a group call's stream channels. A
 * TL_getGroupCallStreamChannels request writes its constructor id and then the InputGroupCall. Its
 * reply is decoded through deserializeResponseT into TL_groupCallStreamChannels, which fills its
 * vector by calling TL_groupCallStreamChannel.TLdeserialize for each element. Each type writes its
 * constructor id first in serializeToStream. Each readParams expects that id to be read already
 * and must read the fields in the order they are written.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;

/** Group call TL types: the channels of a live stream and how to ask for them. */
public class TL_phone {
    // groupCallStreamChannel channel:int scale:int last_timestamp_ms:long = GroupCallStreamChannel;
    public static class TL_groupCallStreamChannel extends TLObject {
        public static final int constructor = 0x80eb48af;
        public int channel;
        public int scale;
        public long last_timestamp_ms;

        public static TL_groupCallStreamChannel TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // A constructor id that does not match gives a null result, and the shared
            // TLdeserialize handles that case according to the exception flag.
            TL_groupCallStreamChannel result = constructor != TL_groupCallStreamChannel.constructor ? null : new TL_groupCallStreamChannel();
            return TLdeserialize(TL_groupCallStreamChannel.class, result, stream, constructor, exception);
        }

        /**
         * Reads two 32-bit ints and then one 64-bit long, which is the order serializeToStream
         * writes them after the constructor id.
         */
        public void readParams(InputSerializedData stream, boolean exception) {
            channel = stream.readInt32(exception);
            scale = stream.readInt32(exception);
            last_timestamp_ms = stream.readInt64(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeInt32(channel);
            stream.writeInt32(scale);
            stream.writeInt64(last_timestamp_ms);
        }
    }

    // phone.groupCallStreamChannels channels:Vector<GroupCallStreamChannel> = phone.GroupCallStreamChannels;
    public static class TL_groupCallStreamChannels extends TLObject {
        public static final int constructor = 0xb06fce51;
        /**
         * Starts empty so that a freshly built instance serializes as an empty vector; readParams
         * replaces this list rather than appending to it.
         */
        public ArrayList<TL_groupCallStreamChannel> channels = new ArrayList<>();

        public static TL_groupCallStreamChannels TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            TL_groupCallStreamChannels result = constructor != TL_groupCallStreamChannels.constructor ? null : new TL_groupCallStreamChannels();
            return TLdeserialize(TL_groupCallStreamChannels.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // Each element is decoded through TL_groupCallStreamChannel.TLdeserialize, so an
            // element with a wrong constructor id is handled there.
            channels = Vector.deserialize(stream, TL_groupCallStreamChannel::TLdeserialize, exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            Vector.serialize(stream, channels);
        }
    }

    // phone.getGroupCallStreamChannels call:InputGroupCall = phone.GroupCallStreamChannels;
    public static class TL_getGroupCallStreamChannels extends TLMethod<TL_groupCallStreamChannels> {
        public static final int constructor = 0x1ab21940;
        public TLRPC.InputGroupCall call;

        public TL_groupCallStreamChannels deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return TL_groupCallStreamChannels.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The nested object carries its own constructor id, which is read here first and
            // passed to InputGroupCall.TLdeserialize.
            call = TLRPC.InputGroupCall.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // call must be set before the request is serialized, because it is dereferenced here
            // without a null check.
            call.serializeToStream(stream);
        }
    }
}
