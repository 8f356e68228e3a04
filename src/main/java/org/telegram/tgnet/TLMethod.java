package org.telegram.tgnet;

/**
 * A TL request whose answer is of type {@code R}. It is sent like any other object; the answer is
 * read through {@link #deserializeResponseT}.
 */
public abstract class TLMethod<R extends TLObject> extends TLObject {

    public abstract R deserializeResponseT(InputSerializedData stream, int constructor, boolean exception);

    @Override
    public R deserializeResponse(InputSerializedData stream, int constructor, boolean exception) {
        return deserializeResponseT(stream, constructor, exception);
    }
}
