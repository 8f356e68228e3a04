/*
 * Defines a Binder contract between a client and a widget engine host. Stub decodes incoming
 * Parcels in onTransact and calls the matching method on the implementing object. Proxy encodes a
 * client's calls into Parcels and sends them through the remote IBinder. Default answers every
 * call with nothing. Both sides must agree on the transaction numbers at the bottom of Stub and on
 * the field order, because each case reads fields exactly in the order the matching Proxy method
 * writes them. The session id returned by create is the first argument of most other calls.
 */
package org.telegram.utils.twidget;

/**
 * Binder interface to the widget engine host. `create()` is synchronous and
 * returns a session id; every other session call takes that id and is one-way,
 * except `files` and `debug`, which wait for the reply.
 */
public interface IWidgetEngine extends android.os.IInterface {
    /**
     * Every Proxy call writes this string as its interface token, onTransact checks it, and
     * INTERFACE_TRANSACTION returns it, so both processes must hold the same string.
     */
    public static final java.lang.String DESCRIPTOR = "org.telegram.utils.twidget.IWidgetEngine";

    /** Local-object contract object for IWidgetEngine. */
    public static abstract class Stub extends android.os.Binder implements org.telegram.utils.twidget.IWidgetEngine {
        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface hands
            // back the Stub itself when caller and engine share a process, and no Parcel
            // marshalling happens.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder to an IWidgetEngine interface, generating a proxy if needed.
         */
        public static org.telegram.utils.twidget.IWidgetEngine asInterface(android.os.IBinder obj) {
            // A null binder gives a null interface rather than a Proxy, so callers have to check
            // the result before use.
            if (obj == null) {
                return null;
            }
            // For a binder in this process this returns the Stub registered in the constructor;
            // for a remote binder it returns null and the code falls through to wrapping it in a
            // Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof org.telegram.utils.twidget.IWidgetEngine) {
                return (org.telegram.utils.twidget.IWidgetEngine) iin;
            }
            return new org.telegram.utils.twidget.IWidgetEngine.Stub.Proxy(obj);
        }

        /**
         * The Stub is itself the Binder object, so it returns itself rather than a separate
         * reference.
         */
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only codes in the user call range carry the interface token; system codes such as
            // INTERFACE_TRANSACTION arrive without one, so enforcing it for them would reject
            // valid requests.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                // Answers a descriptor query with the descriptor string, so a caller can learn
                // which interface this binder implements; no token is checked here.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                // Reads the eleven arguments in the exact order Proxy.create writes them; reading
                // one field out of order shifts every later field, because the Parcel is consumed
                // sequentially.
                case TRANSACTION_create: {
                    byte[] _arg0;
                    _arg0 = data.createByteArray();
                    byte[] _arg1;
                    _arg1 = data.createByteArray();
                    float _arg2;
                    _arg2 = data.readFloat();
                    float _arg3;
                    _arg3 = data.readFloat();
                    int _arg4;
                    _arg4 = data.readInt();
                    byte[] _arg5;
                    _arg5 = data.createByteArray();
                    byte[] _arg6;
                    _arg6 = data.createByteArray();
                    byte[] _arg7;
                    _arg7 = data.createByteArray();
                    byte[] _arg8;
                    _arg8 = data.createByteArray();
                    boolean _arg9;
                    // Booleans travel as ints written as 1 or 0 by the Proxy; any non-zero value
                    // decodes as true.
                    _arg9 = data.readInt() != 0;
                    IWidgetEngineCallback _arg10;
                    _arg10 = IWidgetEngineCallback.Stub.asInterface(data.readStrongBinder());
                    long _result = this.create(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10);
                    // The status header must come before the long, because Proxy.create calls
                    // readException before readLong; without it the client would read the status
                    // bytes as part of the session id.
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                // This case and every other one-way case write nothing to reply, since the sender
                // passed FLAG_ONEWAY and reads no reply.
                case TRANSACTION_destroy: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.destroy(_arg0);
                    return true;
                }
                case TRANSACTION_visible: {
                    long _arg0;
                    _arg0 = data.readLong();
                    boolean _arg1;
                    _arg1 = data.readInt() != 0;
                    this.visible(_arg0, _arg1);
                    return true;
                }
                // A null byte array sent by the Proxy arrives as length -1, which createByteArray
                // turns back into null, so theme, data, safeArea, answerRequest and create can all
                // receive null arrays here.
                case TRANSACTION_theme: {
                    long _arg0;
                    _arg0 = data.readLong();
                    byte[] _arg1;
                    _arg1 = data.createByteArray();
                    this.theme(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_width: {
                    long _arg0;
                    _arg0 = data.readLong();
                    float _arg1;
                    _arg1 = data.readFloat();
                    this.width(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_data: {
                    long _arg0;
                    _arg0 = data.readLong();
                    byte[] _arg1;
                    _arg1 = data.createByteArray();
                    this.data(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_safeArea: {
                    long _arg0;
                    _arg0 = data.readLong();
                    byte[] _arg1;
                    _arg1 = data.createByteArray();
                    this.safeArea(_arg0, _arg1);
                    return true;
                }
                // Field order is session, request, failure, then result bytes, matching
                // Proxy.answerRequest; two longs in a row make an order mismatch hard to spot,
                // because both decode without error.
                case TRANSACTION_answerRequest: {
                    long _arg0;
                    _arg0 = data.readLong();
                    long _arg1;
                    _arg1 = data.readLong();
                    int _arg2;
                    _arg2 = data.readInt();
                    byte[] _arg3;
                    _arg3 = data.createByteArray();
                    this.answerRequest(_arg0, _arg1, _arg2, _arg3);
                    return true;
                }
                case TRANSACTION_repaint: {
                    long _arg0;
                    _arg0 = data.readLong();
                    this.repaint(_arg0);
                    return true;
                }
                // The three flags are decoded in the order frame, animate, paint; all travel as
                // ints, so swapping them on one side would silently mix them up rather than fail.
                case TRANSACTION_tick: {
                    long _arg0;
                    _arg0 = data.readLong();
                    float _arg1;
                    _arg1 = data.readFloat();
                    boolean _arg2;
                    _arg2 = data.readInt() != 0;
                    boolean _arg3;
                    _arg3 = data.readInt() != 0;
                    boolean _arg4;
                    _arg4 = data.readInt() != 0;
                    this.tick(_arg0, _arg1, _arg2, _arg3, _arg4);
                    return true;
                }
                // Nine fields of mixed int and float; a type mismatch would not throw but would
                // reinterpret the raw bits of one type as the other.
                case TRANSACTION_touch: {
                    long _arg0;
                    _arg0 = data.readLong();
                    int _arg1;
                    _arg1 = data.readInt();
                    float _arg2;
                    _arg2 = data.readFloat();
                    float _arg3;
                    _arg3 = data.readFloat();
                    int _arg4;
                    _arg4 = data.readInt();
                    boolean _arg5;
                    _arg5 = data.readInt() != 0;
                    boolean _arg6;
                    _arg6 = data.readInt() != 0;
                    int _arg7;
                    _arg7 = data.readInt();
                    int _arg8;
                    _arg8 = data.readInt();
                    this.touch(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
                    return true;
                }
                case TRANSACTION_hover: {
                    long _arg0;
                    _arg0 = data.readLong();
                    int _arg1;
                    _arg1 = data.readInt();
                    float _arg2;
                    _arg2 = data.readFloat();
                    float _arg3;
                    _arg3 = data.readFloat();
                    int _arg4;
                    _arg4 = data.readInt();
                    this.hover(_arg0, _arg1, _arg2, _arg3, _arg4);
                    return true;
                }
                // Takes no session and no arguments beyond the token, so it can be sent before any
                // session exists.
                case TRANSACTION_warmup: {
                    this.warmup();
                    return true;
                }
                // The binder is handed to files() as a raw IBinder, not wrapped; because the
                // sender waits for a reply, writeNoException is written so its readException
                // succeeds.
                case TRANSACTION_files: {
                    android.os.IBinder _arg0;
                    _arg0 = data.readStrongBinder();
                    this.files(_arg0);
                    reply.writeNoException();
                    return true;
                }
                // Decodes two flags then a byte array, and like files writes a status header
                // because the sender waits for the reply.
                case TRANSACTION_debug: {
                    boolean _arg0;
                    _arg0 = data.readInt() != 0;
                    boolean _arg1;
                    _arg1 = data.readInt() != 0;
                    byte[] _arg2;
                    _arg2 = data.createByteArray();
                    this.debug(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    return true;
                }
                // Codes not listed here go to Binder.onTransact, which handles the remaining
                // system transactions and returns false for unknown codes.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side wrapper around a remote binder. Each method obtains pooled Parcels, writes
         * the token and the arguments, transacts, and recycles in a finally block, so the Parcels
         * return to the pool even when transact throws RemoteException.
         */
        private static class Proxy implements org.telegram.utils.twidget.IWidgetEngine {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }
            @Override
            public android.os.IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this Proxy on through Binder sends
                // the original remote reference rather than a new object.
                return mRemote;
            }

            /**
             * Not declared by IWidgetEngine; it returns the constant locally without a
             * transaction.
             */
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public long create(byte[] html, byte[] theme, float width, float density, int cpuMultiplier, byte[] locale, byte[] storage, byte[] sdk, byte[] stoppedLabel, boolean visible, org.telegram.utils.twidget.IWidgetEngineCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                long _result;
                try {
                    // The token must be the first thing written, because onTransact enforces it
                    // before it reads any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(html);
                    _data.writeByteArray(theme);
                    _data.writeFloat(width);
                    _data.writeFloat(density);
                    _data.writeInt(cpuMultiplier);
                    _data.writeByteArray(locale);
                    _data.writeByteArray(storage);
                    _data.writeByteArray(sdk);
                    _data.writeByteArray(stoppedLabel);
                    _data.writeInt(((visible)?(1):(0)));
                    _data.writeStrongInterface(callback);
                    // Flag 0 makes this a blocking call: the thread waits until the engine's
                    // create returns and the reply carries the session id.
                    mRemote.transact(Stub.TRANSACTION_create, _data, _reply, 0);
                    // Rethrows an exception reported by the engine side; when there is none, it
                    // consumes the header written by writeNoException, so readLong starts at the
                    // session id.
                    _reply.readException();
                    _result = _reply.readLong();
                }
                finally {
                    // _result is already read into a local, so recycling both Parcels before the
                    // return is fine; the finally block runs on both the normal and the exception
                    // path.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void destroy(long session) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // With FLAG_ONEWAY and a null reply, transact returns once the call is queued,
                    // so the caller never learns whether the engine knew the session. One-way
                    // calls to the same binder are delivered one at a time in the order sent.
                    mRemote.transact(Stub.TRANSACTION_destroy, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void visible(long session, boolean visible) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // Encoded as 1 or 0, matching the readInt() != 0 test in onTransact.
                    _data.writeInt(((visible)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_visible, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void theme(long session, byte[] theme) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // A null theme is written as length -1 and reaches the engine as null.
                    _data.writeByteArray(theme);
                    mRemote.transact(Stub.TRANSACTION_theme, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void width(long session, float width) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // Width is sent as a 32-bit float, matching readFloat on the Stub side.
                    _data.writeFloat(width);
                    mRemote.transact(Stub.TRANSACTION_width, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void data(long session, byte[] data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // A null data array is allowed and is decoded as null on the other side.
                    _data.writeByteArray(data);
                    mRemote.transact(Stub.TRANSACTION_data, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void safeArea(long session, byte[] area) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // Like the other byte-array calls, the area bytes are passed as they are, with
                    // no length check here.
                    _data.writeByteArray(area);
                    mRemote.transact(Stub.TRANSACTION_safeArea, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void answerRequest(long session, long request, int failure, byte[] result) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // The request id is sent back alongside the failure code and result bytes;
                    // being one-way, the engine sends no acknowledgement.
                    _data.writeLong(request);
                    _data.writeInt(failure);
                    _data.writeByteArray(result);
                    mRemote.transact(Stub.TRANSACTION_answerRequest, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void repaint(long session) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // Carries only the session id; any state a repaint depends on has to be sent
                    // by earlier one-way calls, which arrive first because one-way calls on this
                    // binder keep their order.
                    mRemote.transact(Stub.TRANSACTION_repaint, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void tick(long session, float timeMs, boolean frame, boolean animate, boolean paint) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // timeMs is a float, so very large millisecond values lose precision; for
                    // example 20,000,000.5 rounds to 20,000,000 because a float has 24 significant
                    // bits.
                    _data.writeFloat(timeMs);
                    _data.writeInt(((frame)?(1):(0)));
                    _data.writeInt(((animate)?(1):(0)));
                    _data.writeInt(((paint)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_tick, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void touch(long session, int action, float x, float y, int pointer, boolean primary, boolean mouse, int modifiers, int button) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // The write order here must stay action, x, y, pointer, primary, mouse,
                    // modifiers, button, as the TRANSACTION_touch case reads it.
                    _data.writeInt(action);
                    _data.writeFloat(x);
                    _data.writeFloat(y);
                    _data.writeInt(pointer);
                    _data.writeInt(((primary)?(1):(0)));
                    _data.writeInt(((mouse)?(1):(0)));
                    _data.writeInt(modifiers);
                    _data.writeInt(button);
                    mRemote.transact(Stub.TRANSACTION_touch, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void hover(long session, int action, float x, float y, int modifiers) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(session);
                    // Same field layout as touch without pointer, primary, mouse and button, which
                    // leaves five fields including the session.
                    _data.writeInt(action);
                    _data.writeFloat(x);
                    _data.writeFloat(y);
                    _data.writeInt(modifiers);
                    mRemote.transact(Stub.TRANSACTION_hover, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void warmup() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the token is written; no session is needed.
                    mRemote.transact(Stub.TRANSACTION_warmup, _data, null, android.os.IBinder.FLAG_ONEWAY);
                }
                finally {
                    _data.recycle();
                }
            }

            @Override
            public void files(android.os.IBinder gate) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends gate as a live binder reference the engine can call back through;
                    // because flags are 0, this call returns only after the engine's files() has
                    // returned.
                    _data.writeStrongBinder(gate);
                    mRemote.transact(Stub.TRANSACTION_files, _data, _reply, 0);
                    // Rethrows any exception the engine reported, since this call waits for a
                    // reply, unlike the one-way methods.
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void debug(boolean conformance, boolean attackScan, byte[] limits) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((conformance)?(1):(0)));
                    _data.writeInt(((attackScan)?(1):(0)));
                    // The two flags go first, then the limits bytes; the call blocks until the
                    // engine's debug returns.
                    _data.writeByteArray(limits);
                    mRemote.transact(Stub.TRANSACTION_debug, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are consecutive offsets from FIRST_CALL_TRANSACTION in declaration order, and both
         * processes must use the same table; adding a method at the end keeps all existing codes
         * unchanged.
         */
        static final int TRANSACTION_create = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_destroy = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_visible = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_theme = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_width = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_data = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_safeArea = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_answerRequest = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_repaint = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_tick = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_touch = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_hover = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_warmup = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_files = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
        /**
         * The highest code is FIRST_CALL_TRANSACTION + 14, well inside the range checked by the
         * enforceInterface test in onTransact.
         */
        static final int TRANSACTION_debug = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    }

    /**
     * Returns the id that the later per-session calls pass as their first argument.
     */
    public long create(byte[] html, byte[] theme, float width, float density, int cpuMultiplier, byte[] locale, byte[] storage, byte[] sdk, byte[] stoppedLabel, boolean visible, org.telegram.utils.twidget.IWidgetEngineCallback callback) throws android.os.RemoteException;
    /**
     * This and the other session methods are sent one-way by the Proxy, so their effect is not
     * confirmed to the caller.
     */
    public void destroy(long session) throws android.os.RemoteException;
    public void visible(long session, boolean visible) throws android.os.RemoteException;
    public void theme(long session, byte[] theme) throws android.os.RemoteException;
    public void width(long session, float width) throws android.os.RemoteException;
    public void data(long session, byte[] data) throws android.os.RemoteException;
    public void safeArea(long session, byte[] area) throws android.os.RemoteException;
    public void answerRequest(long session, long request, int failure, byte[] result) throws android.os.RemoteException;
    public void repaint(long session) throws android.os.RemoteException;
    public void tick(long session, float timeMs, boolean frame, boolean animate, boolean paint) throws android.os.RemoteException;
    public void touch(long session, int action, float x, float y, int pointer, boolean primary, boolean mouse, int modifiers, int button) throws android.os.RemoteException;
    public void hover(long session, int action, float x, float y, int modifiers) throws android.os.RemoteException;
    /**
     * Carries no session, unlike the session calls above it.
     */
    public void warmup() throws android.os.RemoteException;
    /**
     * Takes a raw IBinder, not a typed interface, so the receiving side decides how to use it.
     */
    public void files(android.os.IBinder gate) throws android.os.RemoteException;
    public void debug(boolean conformance, boolean attackScan, byte[] limits) throws android.os.RemoteException;
    /**
     * Implementation that does nothing: create returns 0L, every void method returns at once, and
     * asBinder returns null, so it is not backed by any Binder object.
     */
    public static class Default implements org.telegram.utils.twidget.IWidgetEngine {
        @Override
        public long create(byte[] html, byte[] theme, float width, float density, int cpuMultiplier, byte[] locale, byte[] storage, byte[] sdk, byte[] stoppedLabel, boolean visible, IWidgetEngineCallback callback) throws android.os.RemoteException {
            // 0L is returned without any session being created.
            return 0L;
        }
        @Override
        public void destroy(long session) throws android.os.RemoteException {
        }
        @Override
        public void visible(long session, boolean visible) throws android.os.RemoteException {
        }
        @Override
        public void theme(long session, byte[] theme) throws android.os.RemoteException {
        }
        @Override
        public void width(long session, float width) throws android.os.RemoteException {
        }
        @Override
        public void data(long session, byte[] data) throws android.os.RemoteException {
        }
        @Override
        public void safeArea(long session, byte[] area) throws android.os.RemoteException {
        }
        @Override
        public void answerRequest(long session, long request, int failure, byte[] result) throws android.os.RemoteException {
        }
        @Override
        public void repaint(long session) throws android.os.RemoteException {
        }
        @Override
        public void tick(long session, float timeMs, boolean frame, boolean animate, boolean paint) throws android.os.RemoteException {
        }
        @Override
        public void touch(long session, int action, float x, float y, int pointer, boolean primary, boolean mouse, int modifiers, int button) throws android.os.RemoteException {
        }
        @Override
        public void hover(long session, int action, float x, float y, int modifiers) throws android.os.RemoteException {
        }
        @Override
        public void warmup() throws android.os.RemoteException {
        }
        @Override
        public void files(android.os.IBinder gate) throws android.os.RemoteException {
        }
        @Override
        public void debug(boolean conformance, boolean attackScan, byte[] limits) throws android.os.RemoteException {
        }
        @Override
        public android.os.IBinder asBinder() {
            // A null binder means this object cannot be sent through Binder as a reference.
            return null;
        }
    }
}
