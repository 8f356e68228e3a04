/*
 * Builds an exception naming an unparseable TL constructor, the class being read and the stream's
 * data source, logs it, and posts it to the global notification center on the UI thread for all
 * but three listed constructors; it is thrown only when doThrow is true.
 */
package org.telegram.tgnet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.NotificationCenter;

public class TLParseException extends RuntimeException {

    private TLParseException(String message) {
        super(message);
    }

    public static void doThrowOrLog(InputSerializedData stream, String TLClassName, int constructor, boolean doThrow) {
        TLDataSourceType sourceType = null;
        if (stream != null) {
            sourceType = stream.getDataSourceType();
        }
        // With a null stream sourceType stays null, so the message ends with Source: null.
        TLParseException exception = new TLParseException(String.format("can't parse magic %x in %s. Source: %s", constructor, TLClassName, sourceType));
        FileLog.e(exception, constructor != 0xcd78e586);
        if (constructor != 0xcd78e586 && constructor != 0xd18be2ef && constructor != 0xf35c6d01) {
            AndroidUtilities.runOnUIThread(() -> NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.tlSchemeParseException, exception));
        }
        if (doThrow) {
            throw exception;
        }
    }
}
