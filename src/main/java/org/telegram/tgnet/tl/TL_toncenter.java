/*
 * Wraps a passthrough request that carries two strings, an endpoint and a query, together with its
 * reply, which holds one JSON data object. performApiRequest writes its constructor id and both
 * strings. Its deserializeResponseT builds an apiResponse, and that object's readParams reads the
 * nested JSON object with that object's own constructor id.
 */
package org.telegram.tgnet.tl;

import org.telegram.tgnet.InputSerializedData;
import org.telegram.tgnet.OutputSerializedData;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

/** TON chain API requests passed through the messaging server: their answers are JSON. */
public class TL_toncenter {

    // toncenter.apiResponse response:DataJSON = toncenter.ApiResponse;
    public static class apiResponse extends TLObject {
        public static final int constructor = 0xac8dfe19;
        public TLRPC.TL_dataJSON response;

        public static apiResponse TLdeserialize(InputSerializedData stream, int constructor, boolean exception) {
            // An id other than apiResponse's passes null to the shared helper.
            apiResponse result = constructor != apiResponse.constructor ? null : new apiResponse();
            return TLdeserialize(apiResponse.class, result, stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The nested JSON object is preceded by its own constructor id, which is read here
            // before its body.
            response = TLRPC.TL_dataJSON.TLdeserialize(stream, stream.readInt32(exception), exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            // response is written without a null check, so it must be set before serializing.
            response.serializeToStream(stream);
        }
    }

    // toncenter.performApiRequest endpoint:string query:string = toncenter.ApiResponse;
    public static class performApiRequest extends TLMethod<apiResponse> {
        public static final int constructor = 0x84650720;
        public String endpoint;
        public String query;

        public apiResponse deserializeResponseT(InputSerializedData stream, int constructor, boolean exception) {
            return apiResponse.TLdeserialize(stream, constructor, exception);
        }

        public void readParams(InputSerializedData stream, boolean exception) {
            // The strings are read in the order serializeToStream writes them, endpoint then
            // query; swapping either side would mix the two up.
            endpoint = stream.readString(exception);
            query = stream.readString(exception);
        }

        public void serializeToStream(OutputSerializedData stream) {
            stream.writeInt32(constructor);
            stream.writeString(endpoint);
            stream.writeString(query);
        }
    }
}
