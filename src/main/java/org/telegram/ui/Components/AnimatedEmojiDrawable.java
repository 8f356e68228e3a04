/*
 * Shows a custom emoji by loading its document's image into an ImageReceiver drawn in the
 * drawable's bounds. Documents are looked up in a per-account cache. If a document is missing, a
 * per-account fetcher requests it, merging concurrent requests for the same id, and the result
 * reaches the drawable on the UI thread. make() hands out one shared drawable per key. Views
 * register through addView/removeView, which attaches the image while at least one view holds it.
 * SwapAnimatedEmojiDrawable wraps a changeable shared drawable for one view, and WrapSizeDrawable
 * gives any drawable a fixed intrinsic size.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageLoader;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.Vector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A custom emoji: the image of its document, drawn in the drawable's bounds. Documents not yet
 * known are fetched by id (messages.getCustomEmojiDocuments) and kept per account. One drawable
 * per account, cache type and id is shared by the views that show it; the image loads while any
 * view is added.
 */
public class AnimatedEmojiDrawable extends Drawable {

    public static final int CACHE_TYPE_MESSAGES = 0;
    public static final int CACHE_TYPE_KEYBOARD = 2;

    /**
     * Per-account id-to-document maps, created on first insert. Every access synchronizes on the
     * array itself.
     */
    @SuppressWarnings("unchecked")
    private static final HashMap<Long, TLRPC.Document>[] documents = new HashMap[UserConfig.MAX_ACCOUNT_COUNT];
    private static final EmojiDocumentFetcher[] fetchers = new EmojiDocumentFetcher[UserConfig.MAX_ACCOUNT_COUNT];
    /**
     * Keyed "account_cacheType_documentId", e.g. account 0, cache type 2, id 123 gives "0_2_123".
     */
    private static final HashMap<String, AnimatedEmojiDrawable> drawables = new HashMap<>();

    /** Fetches emoji documents by id, one request per id at a time. */
    public static class EmojiDocumentFetcher {
        private final int account;
        /**
         * Maps an id to the callbacks waiting for its request. A present key means a request is
         * already in flight.
         */
        private final HashMap<Long, ArrayList<Utilities.Callback<TLRPC.Document>>> pending = new HashMap<>();

        EmojiDocumentFetcher(int account) {
            this.account = account;
        }

        /** Gives the document, or null when the server has none, to {@code callback} (on the network thread when fetched). */
        public void fetchDocument(long id, Utilities.Callback<TLRPC.Document> callback) {
            // On a cache hit the callback runs at once, on the caller's thread, and no request is
            // sent.
            TLRPC.Document known = findDocument(account, id);
            if (known != null) {
                callback.run(known);
                return;
            }
            synchronized (pending) {
                ArrayList<Utilities.Callback<TLRPC.Document>> callbacks = pending.get(id);
                // A request for this id is already out, so this caller just waits for it.
                if (callbacks != null) {
                    callbacks.add(callback);
                    return;
                }
                callbacks = new ArrayList<>();
                callbacks.add(callback);
                pending.put(id, callbacks);
            }
            // Sent outside the lock. Only the caller that created the list reaches here.
            TLRPC.TL_messages_getCustomEmojiDocuments req = new TLRPC.TL_messages_getCustomEmojiDocuments();
            req.document_id.add(id);
            ConnectionsManager.getInstance(account).sendRequest(req, (response, error) -> {
                TLRPC.Document document = null;
                // Every returned document is cached, even ones with other ids. If the response is
                // not a Vector, as on error, or no id matches, the callbacks get null.
                if (response instanceof Vector) {
                    for (Object object : ((Vector<?>) response).objects) {
                        if (object instanceof TLRPC.Document) {
                            putDocument(account, (TLRPC.Document) object);
                            if (((TLRPC.Document) object).id == id) {
                                document = (TLRPC.Document) object;
                            }
                        }
                    }
                }
                ArrayList<Utilities.Callback<TLRPC.Document>> callbacks;
                synchronized (pending) {
                    // Removed under the lock, so a later call for the id finds the cached document
                    // or starts a fresh request.
                    callbacks = pending.remove(id);
                }
                // Callbacks run outside the lock, in the order they were added.
                for (int i = 0; callbacks != null && i < callbacks.size(); i++) {
                    callbacks.get(i).run(document);
                }
            });
        }
    }

    public static EmojiDocumentFetcher getDocumentFetcher(int account) {
        synchronized (fetchers) {
            if (fetchers[account] == null) {
                fetchers[account] = new EmojiDocumentFetcher(account);
            }
            return fetchers[account];
        }
    }

    public static TLRPC.Document findDocument(int account, long id) {
        synchronized (documents) {
            // Null both when the account has no map yet and when the id is unknown.
            return documents[account] != null ? documents[account].get(id) : null;
        }
    }

    private static void putDocument(int account, TLRPC.Document document) {
        synchronized (documents) {
            if (documents[account] == null) {
                documents[account] = new HashMap<>();
            }
            documents[account].put(document.id, document);
        }
    }

    public static AnimatedEmojiDrawable make(int account, int cacheType, long documentId) {
        String key = account + "_" + cacheType + "_" + documentId;
        AnimatedEmojiDrawable drawable = drawables.get(key);
        // A new drawable takes the cached document if there is one; otherwise its constructor
        // starts a fetch.
        if (drawable == null) {
            drawables.put(key, drawable = new AnimatedEmojiDrawable(account, cacheType, documentId, findDocument(account, documentId)));
        }
        return drawable;
    }

    public static AnimatedEmojiDrawable make(int account, int cacheType, TLRPC.Document document) {
        if (document == null) {
            return null;
        }
        // Caches the document first, so a drawable created by the call below gets it without a
        // request.
        putDocument(account, document);
        return make(account, cacheType, document.id);
    }

    private final int account;
    private final int cacheType;
    private final long documentId;
    private TLRPC.Document document;
    private ImageReceiver imageReceiver;
    private final ArrayList<View> views = new ArrayList<>();
    private float alpha = 1f;
    private ColorFilter colorFilter;

    private AnimatedEmojiDrawable(int account, int cacheType, long documentId, TLRPC.Document document) {
        this.account = account;
        this.cacheType = cacheType;
        this.documentId = documentId;
        if (document != null) {
            setDocument(document);
        } else {
            // The fetch callback may arrive on the network thread, so setDocument is posted to the
            // UI thread.
            getDocumentFetcher(account).fetchDocument(documentId, doc -> AndroidUtilities.runOnUIThread(() -> setDocument(doc)));
        }
    }

    private void setDocument(TLRPC.Document doc) {
        // Ignores null, meaning the server had no such document, and any second delivery, so the
        // first document stays.
        if (doc == null || document != null) {
            return;
        }
        document = doc;
        // Forwards the receiver's redraw requests to every registered view and to this drawable's
        // callback, so animation frames reach all views showing it.
        imageReceiver = new ImageReceiver() {
            @Override
            public void invalidate() {
                invalidateViews();
            }
        };
        imageReceiver.setCurrentAccount(account);
        imageReceiver.setImage(ImageLocation.getForDocument(doc), "100_100", ImageLoader.createStripedBitmap(doc.thumbs), null, doc, cacheType);
        // Applies a filter that was set before the document arrived.
        imageReceiver.setColorFilter(colorFilter);
        // addView only attaches when a receiver exists, so views added earlier are honoured here.
        if (!views.isEmpty()) {
            imageReceiver.onAttachedToWindow();
        }
        invalidateViews();
    }

    private void invalidateViews() {
        for (int i = 0; i < views.size(); i++) {
            views.get(i).invalidate();
        }
        invalidateSelf();
    }

    public long getDocumentId() {
        return documentId;
    }

    public TLRPC.Document getDocument() {
        return document;
    }

    public ImageReceiver getImageReceiver() {
        return imageReceiver;
    }

    /**
     * Duplicates are ignored. Only the first view attaches the receiver, which starts the image
     * load.
     */
    public void addView(View view) {
        if (views.contains(view)) {
            return;
        }
        views.add(view);
        if (views.size() == 1 && imageReceiver != null) {
            imageReceiver.onAttachedToWindow();
        }
    }

    public void removeView(View view) {
        // Detaches only when a registered view was removed and it was the last one.
        if (views.remove(view) && views.isEmpty() && imageReceiver != null) {
            imageReceiver.onDetachedFromWindow();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until the document has arrived.
        if (imageReceiver == null) {
            return;
        }
        Rect bounds = getBounds();
        // Coordinates are set on every draw because one shared drawable may be drawn by several
        // hosts at different bounds.
        imageReceiver.setImageCoords(bounds.left, bounds.top, bounds.width(), bounds.height());
        imageReceiver.setAlpha(alpha);
        imageReceiver.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        // Stored as a fraction and applied at draw time, e.g. 128 becomes about 0.502.
        this.alpha = alpha / 255f;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        if (imageReceiver != null) {
            imageReceiver.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /** A slot that shows the emoji set last, at a fixed size, in its parent view. */
    public static class SwapAnimatedEmojiDrawable extends Drawable {
        private final View parentView;
        private final int size;
        /**
         * Read when set() runs, so setCurrentAccount affects only later set() calls.
         */
        private int currentAccount = UserConfig.selectedAccount;
        private AnimatedEmojiDrawable drawable;
        /**
         * True between attach() and detach(). Only then is parentView registered with the inner
         * drawable.
         */
        private boolean attached;
        private int alpha = 255;
        private ColorFilter colorFilter;

        public SwapAnimatedEmojiDrawable(View parentView, int size) {
            this.parentView = parentView;
            this.size = size;
        }

        public void setCurrentAccount(int account) {
            currentAccount = account;
        }

        public void set(long documentId, boolean animated) {
            // Setting the id already shown is a no-op, keeping the view's registration as it is.
            if (drawable != null && drawable.getDocumentId() == documentId) {
                return;
            }
            if (drawable != null && attached) {
                // Unregisters from the old drawable so it can detach its image once no view uses
                // it.
                drawable.removeView(parentView);
            }
            // Returns the shared drawable for this key, so other slots showing the same emoji use
            // the same instance.
            drawable = make(currentAccount, CACHE_TYPE_KEYBOARD, documentId);
            if (colorFilter != null) {
                // The inner drawable is shared, so this filter reaches every other view showing
                // the same emoji.
                drawable.setColorFilter(colorFilter);
            }
            if (attached) {
                drawable.addView(parentView);
            }
            invalidateSelf();
        }

        public AnimatedEmojiDrawable getDrawable() {
            return drawable;
        }

        public void attach() {
            attached = true;
            if (drawable != null) {
                drawable.addView(parentView);
            }
        }

        public void detach() {
            attached = false;
            if (drawable != null) {
                drawable.removeView(parentView);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable == null) {
                return;
            }
            Rect bounds = getBounds();
            // A centred square of side size, using integer halves. For example, size 25 at centre
            // 50 gives 38 to 62, which is 24 pixels wide.
            drawable.setBounds(bounds.centerX() - size / 2, bounds.centerY() - size / 2, bounds.centerX() + size / 2, bounds.centerY() + size / 2);
            // Alpha is pushed on every draw because another holder of the shared drawable may have
            // changed it.
            drawable.setAlpha(alpha);
            drawable.draw(canvas);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            this.colorFilter = colorFilter;
            if (drawable != null) {
                drawable.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Another drawable, drawn in its bounds but reporting a fixed intrinsic size. */
    public static class WrapSizeDrawable extends Drawable {
        /**
         * May be null; then drawing, alpha and filter calls do nothing.
         */
        private final Drawable drawable;
        private final int width;
        private final int height;

        public WrapSizeDrawable(Drawable drawable, int width, int height) {
            this.drawable = drawable;
            this.width = width;
            this.height = height;
        }

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) {
                // Copies the current bounds on each draw, so the wrapped drawable follows this
                // one's bounds, while the intrinsic size stays fixed at width by height.
                drawable.setBounds(getBounds());
                drawable.draw(canvas);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }

        @Override
        public void setAlpha(int alpha) {
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            if (drawable != null) {
                drawable.setColorFilter(colorFilter);
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
