package org.telegram.ui.ActionBar;

import android.content.Context;

/**
 * The alert used while the keyboard is open. It is built and shown like {@link AlertDialog}.
 */
public class AlertDialogDecor extends AlertDialog {

    public AlertDialogDecor(Context context, int progressStyle, Theme.ResourcesProvider resourcesProvider) {
        super(context, progressStyle, resourcesProvider);
    }

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context, 0, resourcesProvider);
        }
    }
}
