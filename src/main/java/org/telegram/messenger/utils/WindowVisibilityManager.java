package org.telegram.messenger.utils;

import android.view.View;

import java.util.ArrayList;

/**
 * Hides a window's content view while any of its controllers asks for it, e.g. while the window
 * shows only a picture-in-picture surface.
 */
public class WindowVisibilityManager {

    private final View content;
    private final ArrayList<Controller> hiders = new ArrayList<>();

    public WindowVisibilityManager(View content) {
        this.content = content;
    }

    public Controller createController() {
        return new Controller();
    }

    private void update() {
        content.setVisibility(hiders.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    public class Controller {

        private Controller() {
        }

        public void setHidden(boolean hidden) {
            if (hidden == hiders.contains(this)) {
                return;
            }
            if (hidden) {
                hiders.add(this);
            } else {
                hiders.remove(this);
            }
            update();
        }

        /** Releases the controller; the content it hid is shown again. */
        public void destroy() {
            setHidden(false);
        }
    }
}
