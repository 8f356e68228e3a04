package org.telegram.messenger;

import android.content.SharedPreferences;

import org.telegram.tgnet.TLRPC;

/**
 * The account's local store.
 */
public class MessagesStorage {

    private static final MessagesStorage[] instances = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];

    private final int account;

    private MessagesStorage(int account) {
        this.account = account;
    }

    public static synchronized MessagesStorage getInstance(int account) {
        if (instances[account] == null) instances[account] = new MessagesStorage(account);
        return instances[account];
    }

    private SharedPreferences transcriptions() {
        return ApplicationLoader.applicationContext.getSharedPreferences("voice_transcriptions" + account, 0);
    }

    /** Drops the voice-message transcriptions made on this device; onDone gets their count on the UI thread. */
    public void deleteLocalVoiceTranscriptions(Utilities.Callback<Integer> onDone) {
        SharedPreferences prefs = transcriptions();
        int count = prefs.getAll().size();
        prefs.edit().clear().apply();
        AndroidUtilities.runOnUIThread(() -> onDone.run(count));
    }

    // ----- Widgets: heights measured per message and width, each widget's "local" storage, and the
    // widget data last received for a message, in the account's database on its storage queue.

    private DispatchQueue storageQueue;
    private android.database.sqlite.SQLiteDatabase database;

    public synchronized DispatchQueue getStorageQueue() {
        if (storageQueue == null) storageQueue = new DispatchQueue("storageQueue_" + account);
        return storageQueue;
    }

    private android.database.sqlite.SQLiteDatabase db() {
        if (database == null) {
            database = new android.database.sqlite.SQLiteOpenHelper(ApplicationLoader.applicationContext, "cache" + account + ".db", null, 1) {
                @Override
                public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                    db.execSQL("CREATE TABLE widget_heights(did INTEGER, mid INTEGER, width INTEGER, height INTEGER, anchor INTEGER, date INTEGER, PRIMARY KEY(did, mid, width))");
                    db.execSQL("CREATE TABLE widget_storage(did INTEGER, mid INTEGER, data TEXT, PRIMARY KEY(did, mid))");
                    db.execSQL("CREATE TABLE widget_data(did INTEGER, mid INTEGER, public_data TEXT, hash INTEGER, chat_data TEXT, PRIMARY KEY(did, mid))");
                }

                @Override
                public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            }.getWritableDatabase();
        }
        return database;
    }

    /** Keeps the height measured at this width, and only the {@code keepWidths} newest widths of the message. */
    public void putWidgetHeight(long dialogId, int msgId, int width, int height, int anchorBottom, int keepWidths) {
        long date = System.currentTimeMillis();
        getStorageQueue().postRunnable(() -> {
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("did", dialogId);
            values.put("mid", msgId);
            values.put("width", width);
            values.put("height", height);
            values.put("anchor", anchorBottom);
            values.put("date", date);
            db().insertWithOnConflict("widget_heights", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
            db().execSQL("DELETE FROM widget_heights WHERE did = ? AND mid = ? AND width NOT IN (SELECT width FROM widget_heights WHERE did = ? AND mid = ? ORDER BY date DESC LIMIT ?)",
                    new Object[]{dialogId, msgId, dialogId, msgId, keepWidths});
        });
    }

    /** A sent message's heights, storage and data follow it from its local id to its server id. */
    public void moveWidgetState(long dialogId, int fromId, int toId) {
        getStorageQueue().postRunnable(() -> {
            Object[] args = {toId, dialogId, fromId};
            db().execSQL("UPDATE OR REPLACE widget_heights SET mid = ? WHERE did = ? AND mid = ?", args);
            db().execSQL("UPDATE OR REPLACE widget_storage SET mid = ? WHERE did = ? AND mid = ?", args);
            db().execSQL("UPDATE OR REPLACE widget_data SET mid = ? WHERE did = ? AND mid = ?", args);
        });
    }

    public void clearWidgetHeights() {
        getStorageQueue().postRunnable(() -> {
            db().delete("widget_heights", null, null);
            org.telegram.utils.twidget.WidgetMedia.onHeightsCleared(account);
        });
    }

    /** The account signed out: its widgets' heights, storage and data go, on disk and in memory. */
    public void clearWidgetState() {
        getStorageQueue().postRunnable(() -> {
            db().delete("widget_heights", null, null);
            db().delete("widget_storage", null, null);
            db().delete("widget_data", null, null);
            org.telegram.utils.twidget.WidgetMedia.onStateCleared(account);
        });
    }

    /** An empty string removes the stored area. */
    public void putWidgetStorage(long dialogId, int msgId, String localJson) {
        getStorageQueue().postRunnable(() -> {
            if (localJson == null || localJson.isEmpty()) {
                db().delete("widget_storage", "did = ? AND mid = ?", new String[]{String.valueOf(dialogId), String.valueOf(msgId)});
                return;
            }
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("did", dialogId);
            values.put("mid", msgId);
            values.put("data", localJson);
            db().insertWithOnConflict("widget_storage", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        });
    }

    /** Call on the storage queue: {stored "local" JSON or null, heights as {width, height, anchor} newest first}. */
    public Object[] getWidgetState(long dialogId, int msgId) {
        String[] args = {String.valueOf(dialogId), String.valueOf(msgId)};
        String local = null;
        try (android.database.Cursor cursor = db().rawQuery("SELECT data FROM widget_storage WHERE did = ? AND mid = ?", args)) {
            if (cursor.moveToFirst()) local = cursor.getString(0);
        }
        java.util.ArrayList<int[]> rows = new java.util.ArrayList<>();
        try (android.database.Cursor cursor = db().rawQuery("SELECT width, height, anchor FROM widget_heights WHERE did = ? AND mid = ? ORDER BY date DESC", args)) {
            while (cursor.moveToNext()) rows.add(new int[]{cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)});
        }
        return new Object[]{local, rows};
    }

    /** Keeps the widget data last received for a message; a null {@code chatData} keeps the stored one. */
    public void updateMessageWidgetData(long dialogId, int msgId, String publicData, long hash, String chatData) {
        getStorageQueue().postRunnable(() -> {
            String keep = chatData;
            if (keep == null) {
                try (android.database.Cursor cursor = db().rawQuery("SELECT chat_data FROM widget_data WHERE did = ? AND mid = ?",
                        new String[]{String.valueOf(dialogId), String.valueOf(msgId)})) {
                    if (cursor.moveToFirst()) keep = cursor.getString(0);
                }
            }
            android.content.ContentValues values = new android.content.ContentValues();
            values.put("did", dialogId);
            values.put("mid", msgId);
            values.put("public_data", publicData);
            values.put("hash", hash);
            values.put("chat_data", keep);
            db().insertWithOnConflict("widget_data", null, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
        });
    }


    // ----- Full infos (a peer's share theme): kept with the account's users and chats.

    public void updateUserInfo(TLRPC.UserFull full, boolean ifExist) {
        MessagesController.getInstance(account).putUserFull(full);
    }

    public void updateChatInfo(TLRPC.ChatFull full, boolean ifExist) {
        MessagesController.getInstance(account).putChatFull(full);
    }

    /** Posts chatInfoDidLoad with the chat's stored full info, when there is one. */
    public void loadChatInfo(long chatId, boolean isChannel, java.util.concurrent.CountDownLatch countDownLatch, boolean force, boolean byChat) {
        TLRPC.ChatFull full = MessagesController.getInstance(account).getChatFull(chatId);
        if (full != null) {
            AndroidUtilities.runOnUIThread(() -> NotificationCenter.getInstance(account).postNotificationName(NotificationCenter.chatInfoDidLoad, full));
        }
        if (countDownLatch != null) countDownLatch.countDown();
    }
}
