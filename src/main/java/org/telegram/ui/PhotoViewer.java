package org.telegram.ui;

/**
 * The full-screen media viewer. One instance serves the app; it is visible while it shows media.
 */
public class PhotoViewer {

    private static volatile PhotoViewer instance;

    private boolean isVisible;

    public static PhotoViewer getInstance() {
        PhotoViewer localInstance = instance;
        if (localInstance == null) {
            synchronized (PhotoViewer.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PhotoViewer();
                }
            }
        }
        return localInstance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    public boolean isVisible() {
        return isVisible;
    }
}
