/*
 * Defines the binder contract through which the widget engine process calls back into the app,
 * with Stub as the receiving side and Proxy as the sending side. asInterface returns the Stub
 * itself when the binder lives in the same process and otherwise wraps the remote binder in a
 * Proxy. Each Proxy method writes the interface token and its arguments into a pooled Parcel,
 * sends it under a fixed transaction code and reads back the exception marker and any result.
 * onTransact reads the same fields in the same order, calls the implementation and writes the
 * reply. The transaction codes and field orders together form the wire format, so both processes
 * must be built from the same definition.
 */
package org.telegram.utils.twidget;

/**
 * Binder interface from the widget engine host back to the app: fonts, text widths, images,
 * signals, frames and 2D canvases for one session. Every call waits for the reply except
 * `state`, which is one-way. A null byte[] argument means the value was sent before it through
 * `part` calls.
 */
public interface IWidgetEngineCallback extends android.os.IInterface {
    /**
     * Every Proxy call writes this as the first token and the Stub checks it, so both processes
     * must use the identical string.
     */
    public static final java.lang.String DESCRIPTOR = "org.telegram.utils.twidget.IWidgetEngineCallback";

    /** Local-object contract object for IWidgetEngineCallback. */
    public static abstract class Stub extends android.os.Binder implements org.telegram.utils.twidget.IWidgetEngineCallback {
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
            // returns it and calls skip parceling entirely.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Cast an IBinder to an IWidgetEngineCallback interface, generating a proxy if needed. */
        public static org.telegram.utils.twidget.IWidgetEngineCallback asInterface(android.os.IBinder obj) {
            // A null binder yields a null interface rather than a Proxy around nothing.
            if (obj == null) {
                return null;
            }
            // A non-null local interface means the binder is this process's own Stub, so its
            // methods are called directly.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof org.telegram.utils.twidget.IWidgetEngineCallback) {
                return (org.telegram.utils.twidget.IWidgetEngineCallback) iin;
            }
            // Otherwise the binder belongs to another process and every call goes through Parcel
            // marshalling in a Proxy.
            return new org.telegram.utils.twidget.IWidgetEngineCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is itself the Binder, so it can be handed to the other process as is.
            return this;
        }

        /**
         * Dispatches one incoming transaction: reads the arguments in the Proxy's write order,
         * calls the implementation, then writes the no-exception marker and any result. An
         * exception thrown by the implementation escapes before writeNoException; Binder then
         * writes supported runtime exceptions into the reply, and the Proxy's readException
         * rethrows them on the sending side.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // System codes such as INTERFACE_TRANSACTION lie outside the call range and carry no
            // token, so only app calls have their token checked.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the standard descriptor query with this interface's name.
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_defineFont: {
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    float _arg2 = data.readFloat();
                    int _arg3 = data.readInt();
                    // The boolean travels as an int; the Proxy sends 1 or 0, and any nonzero value
                    // reads as true.
                    boolean _arg4 = data.readInt() != 0;
                    byte[] _arg5 = data.createByteArray();
                    // Both byte arrays may arrive as null, since createByteArray returns null for
                    // a length of -1.
                    float[] _result = this.defineFont(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // The marker must come before the result, because the Proxy reads the
                    // exception first and the result after it.
                    reply.writeNoException();
                    // A null result is written as length -1, which the Proxy's createFloatArray
                    // reads back as null.
                    reply.writeFloatArray(_result);
                    return true;
                }
                case TRANSACTION_deleteFont: {
                    int _arg0 = data.readInt();
                    this.deleteFont(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_textWidth: {
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    // Returns a single float; the Proxy reads it with readFloat right after the
                    // exception marker.
                    float _result = this.textWidth(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeFloat(_result);
                    return true;
                }
                case TRANSACTION_defineImage: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // Width and height arrive separately from the pixel bytes, so nothing here
                    // ties the array length to them.
                    byte[] _arg3 = data.createByteArray();
                    this.defineImage(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_signal: {
                    int _arg0 = data.readInt();
                    byte[] _arg1 = data.createByteArray();
                    this.signal(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                // The caller sends this code with FLAG_ONEWAY and waits for no reply.
                case TRANSACTION_state: {
                    int _arg0 = data.readInt();
                    float _arg1 = data.readFloat();
                    // No reply is written; an exception thrown here cannot reach the engine.
                    this.state(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_selectableText: {
                    byte[] _arg0 = data.createByteArray();
                    this.selectableText(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_recordLayer: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    byte[] _arg2 = data.createByteArray();
                    this.recordLayer(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Nine values in a fixed order: two byte arrays, a double, two ints, two floats,
                // two ints. Any change on one side without the other misreads every field after
                // it.
                case TRANSACTION_record: {
                    byte[] _arg0 = data.createByteArray();
                    byte[] _arg1 = data.createByteArray();
                    double _arg2 = data.readDouble();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    float _arg5 = data.readFloat();
                    float _arg6 = data.readFloat();
                    int _arg7 = data.readInt();
                    int _arg8 = data.readInt();
                    this.record(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_canvasRun: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    // The ops arrive as an int array and may be null when the Proxy sent null.
                    int[] _arg3 = data.createIntArray();
                    this.canvasRun(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_canvasRead: {
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    int _arg3 = data.readInt();
                    int _arg4 = data.readInt();
                    // Takes four ints after the id, in the order x, y, width, height.
                    byte[] _result = this.canvasRead(_arg0, _arg1, _arg2, _arg3, _arg4);
                    reply.writeNoException();
                    // A null result is written as length -1, so the engine's createByteArray gets
                    // null.
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_canvasRelease: {
                    int _arg0 = data.readInt();
                    this.canvasRelease(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_part: {
                    byte[] _arg0 = data.createByteArray();
                    // Carries one byte array with no other field; later calls can pass null to
                    // refer to what was sent through these parts.
                    this.part(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Binder's default handling covers the remaining system codes and returns
                    // false for a code it does not know.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /** Engine side of the interface: writes the token, then the arguments in the order the Stub reads them. */
        private static class Proxy implements org.telegram.utils.twidget.IWidgetEngineCallback {
            /**
             * The other process's binder; every call is a transact on it.
             */
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }
            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, so the proxy can be passed on without wrapping twice.
                return mRemote;
            }

            @Override
            public float[] defineFont(int id, byte[] family, float size, int weight, boolean italic, byte[] features) throws android.os.RemoteException {
                // Both parcels come from the pool; the finally block recycles them even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                float[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeByteArray(family);
                    _data.writeFloat(size);
                    _data.writeInt(weight);
                    // Written as 1 or 0 to match the Stub's readInt() != 0.
                    _data.writeInt(italic ? 1 : 0);
                    _data.writeByteArray(features);
                    // Flags 0 makes the call block until the app's onTransact has returned its
                    // reply.
                    mRemote.transact(Stub.TRANSACTION_defineFont, _data, _reply, 0);
                    // Rethrows an exception the app side wrote into the reply before any result is
                    // read.
                    _reply.readException();
                    // The result is copied out before the finally block recycles the reply parcel.
                    _result = _reply.createFloatArray();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void deleteFont(int id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    // Waits for the reply even though nothing comes back, so an app-side exception
                    // still surfaces here.
                    mRemote.transact(Stub.TRANSACTION_deleteFont, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public float textWidth(int id, byte[] text) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                float _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeByteArray(text);
                    mRemote.transact(Stub.TRANSACTION_textWidth, _data, _reply, 0);
                    _reply.readException();
                    // Read after readException, matching the Stub's writeNoException then
                    // writeFloat order.
                    _result = _reply.readFloat();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void defineImage(int id, int width, int height, byte[] pixels) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    // Sent after the three ints, in the same order the Stub reads them.
                    _data.writeByteArray(pixels);
                    mRemote.transact(Stub.TRANSACTION_defineImage, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void signal(int kind, byte[] message) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(kind);
                    _data.writeByteArray(message);
                    // Blocking like the other calls, so the engine cannot run on before the app
                    // has taken the signal in.
                    mRemote.transact(Stub.TRANSACTION_signal, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void state(int bits, float delay) throws android.os.RemoteException {
                // No reply parcel is obtained because a one-way call gets none.
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(bits);
                    _data.writeFloat(delay);
                    // FLAG_ONEWAY with a null reply returns without waiting, so app-side
                    // exceptions and results never come back.
                    mRemote.transact(Stub.TRANSACTION_state, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void selectableText(byte[] runs) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The whole argument is one byte array; null is written as length -1.
                    _data.writeByteArray(runs);
                    mRemote.transact(Stub.TRANSACTION_selectableText, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void recordLayer(int index, int version, byte[] list) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(index);
                    _data.writeInt(version);
                    // The two ints go before the bytes, as the Stub reads index, version, then
                    // list.
                    _data.writeByteArray(list);
                    mRemote.transact(Stub.TRANSACTION_recordLayer, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void record(byte[] list, byte[] composition, double clock, int width, int height, float density, float layoutMs, int passes, int builds) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    // Writes the nine arguments in the exact order the Stub's record case reads
                    // them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(list);
                    _data.writeByteArray(composition);
                    _data.writeDouble(clock);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeFloat(density);
                    _data.writeFloat(layoutMs);
                    _data.writeInt(passes);
                    _data.writeInt(builds);
                    mRemote.transact(Stub.TRANSACTION_record, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void canvasRun(int id, int width, int height, int[] ops) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    // writeIntArray writes a length then the ints; a null array goes as length -1.
                    _data.writeIntArray(ops);
                    mRemote.transact(Stub.TRANSACTION_canvasRun, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] canvasRead(int id, int x, int y, int width, int height) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    mRemote.transact(Stub.TRANSACTION_canvasRead, _data, _reply, 0);
                    _reply.readException();
                    // A null answer from the app arrives as null here.
                    _result = _reply.createByteArray();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void canvasRelease(int id) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    // Blocks until the app has handled the release, so a later call with the same
                    // id follows it.
                    mRemote.transact(Stub.TRANSACTION_canvasRelease, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void part(byte[] value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sent as a separate blocking call so that each part arrives before the call
                    // that refers to it.
                    _data.writeByteArray(value);
                    mRemote.transact(Stub.TRANSACTION_part, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The offsets from FIRST_CALL_TRANSACTION are each method's identity on the wire;
         * renumbering breaks a peer built from the other numbering, while a new method can take
         * the next offset.
         */
        static final int TRANSACTION_defineFont = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_deleteFont = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_textWidth = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_defineImage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_signal = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        /**
         * The only code the Proxy sends one-way.
         */
        static final int TRANSACTION_state = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_selectableText = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_recordLayer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_record = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_canvasRun = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_canvasRead = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_canvasRelease = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_part = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    }

    /**
     * Returns a float array built by the app; the engine receives null when the app returns null.
     */
    public float[] defineFont(int id, byte[] family, float size, int weight, boolean italic, byte[] features) throws android.os.RemoteException;
    public void deleteFont(int id) throws android.os.RemoteException;
    public float textWidth(int id, byte[] text) throws android.os.RemoteException;
    public void defineImage(int id, int width, int height, byte[] pixels) throws android.os.RemoteException;
    public void signal(int kind, byte[] message) throws android.os.RemoteException;
    /**
     * One-way: returns at once on the engine side and cannot report an app-side failure.
     */
    public void state(int bits, float delay) throws android.os.RemoteException;
    public void selectableText(byte[] runs) throws android.os.RemoteException;
    public void recordLayer(int index, int version, byte[] list) throws android.os.RemoteException;
    public void record(byte[] list, byte[] composition, double clock, int width, int height, float density, float layoutMs, int passes, int builds) throws android.os.RemoteException;
    public void canvasRun(int id, int width, int height, int[] ops) throws android.os.RemoteException;
    public byte[] canvasRead(int id, int x, int y, int width, int height) throws android.os.RemoteException;
    public void canvasRelease(int id) throws android.os.RemoteException;
    /**
     * Carries one chunk of a value that a later call refers to with a null byte array.
     */
    public void part(byte[] value) throws android.os.RemoteException;
}
