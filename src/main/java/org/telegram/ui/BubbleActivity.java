package org.telegram.ui;

import android.app.Activity;

/**
 * The activity that hosts a chat in a notification bubble, apart from LaunchActivity; its screens
 * follow ApplicationLoader.externalInterfacePaused.
 */
public class BubbleActivity extends Activity {
}
