package org.telegram.ui;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.EditText;

import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.chat.ChatInputViewsContainer;
import org.telegram.ui.Dictation.DictationController;
import org.telegram.ui.Dictation.DictationLanguages;

/**
 * The chat screen's side of dictation: its views and actions, as DictationController asks for
 * them. The microphone button starts dictation into the message field; send sends the field.
 */
public class ChatDictationHost implements DictationController.Host {

    private final BaseFragment fragment;
    private final ViewGroup root;
    private final ChatInputViewsContainer inputContainer;
    private final BlurredBackgroundDrawableViewFactory glassFactory;
    private final EditText editText;
    private final View chatList;
    private final View cancelAnchor;
    private final View micButton;
    private final View sendButton;
    private final Runnable send;
    private final long dialogId;
    private final DictationController controller;

    public ChatDictationHost(BaseFragment fragment, long dialogId, ViewGroup root, ChatInputViewsContainer inputContainer, BlurredBackgroundDrawableViewFactory glassFactory,
                             EditText editText, View chatList, View cancelAnchor, View micButton, View sendButton, Runnable send) {
        this.fragment = fragment;
        this.dialogId = dialogId;
        this.root = root;
        this.inputContainer = inputContainer;
        this.glassFactory = glassFactory;
        this.editText = editText;
        this.chatList = chatList;
        this.cancelAnchor = cancelAnchor;
        this.micButton = micButton;
        this.sendButton = sendButton;
        this.send = send;
        controller = new DictationController(root.getContext(), this);
        // The chat's languages (messages.getTranscriptionLangs) become the recogniser's candidates.
        DictationLanguages.request(fragment.getCurrentAccount(), dialogId);
    }

    /** The microphone button: starts dictation (once the microphone is allowed), or stops a running one. */
    public void toggle() {
        android.app.Activity activity = fragment.getParentActivity();
        if (controller.isListening()) {
            controller.onStop();
        } else if (activity != null && activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // the microphone is asked for first; a tap after allowing it dictates
            activity.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 3);
        } else {
            controller.start();
        }
    }

    public DictationController getController() {
        return controller;
    }

    @Override public ViewGroup getRoot() { return root; }
    @Override public ChatInputViewsContainer getInputContainer() { return inputContainer; }
    @Override public EditText getEditText() { return editText; }
    @Override public View getChatList() { return chatList; }
    @Override public View getEmojiButton() { return null; }
    @Override public View getCancelAnchor() { return cancelAnchor; }
    @Override public View getRightAnchor() { return sendButton; }
    @Override public int getCurrentAccount() { return fragment.getCurrentAccount(); }
    @Override public long getDialogId() { return dialogId; }
    @Override public BlurredBackgroundDrawableViewFactory getGlassFactory() { return glassFactory; }

    @Override
    public boolean getSendRestInWindow(float[] out) {
        int[] loc = new int[2];
        sendButton.getLocationInWindow(loc);
        out[0] = loc[0] + sendButton.getWidth() / 2f;
        out[1] = loc[1] + sendButton.getHeight() / 2f;
        return sendButton.isAttachedToWindow();
    }

    @Override
    public void setNativeButtonsHidden(float alpha) {
        micButton.setAlpha(1f - alpha);
        sendButton.setAlpha(1f - alpha);
    }

    @Override public void setTopFade(boolean on) { editText.setVerticalFadingEdgeEnabled(on); }
    @Override public Theme.ResourcesProvider getResourcesProvider() { return fragment.getResourceProvider(); }
    @Override public void drawBackdrop(Canvas canvas) { chatList.draw(canvas); }
    // The message field draws no per-line animation and the screen has no emoji button, so
    // these visual hooks have nothing to move.
    @Override public void setLineAnimation(long start, long end, Interpolator curve) { }
    @Override public void setEmojiTint(int color, float alpha) { }
    @Override public void setEmojiShown(float alpha) { }
    @Override public void setListeningHint(CharSequence hint) { editText.setHint(hint != null ? hint : org.telegram.messenger.LocaleController.getString(org.telegram.messenger.R.string.Message)); }
    @Override public void presentFragment(BaseFragment f) { fragment.presentFragment(f); }
    /** While dictation runs the microphone button shows as pressed. */
    @Override public void onActiveChanged() { micButton.setSelected(controller.isActive()); }
    @Override public void send() { send.run(); }

    /** The chat has no AI editor screen: "All styles" applies the default (enhance) style. */
    @Override
    public void openAiEditor(CharSequence selection, org.telegram.messenger.Utilities.Callback<CharSequence> onAccept) {
        controller.runStyle(org.telegram.ui.Dictation.DictationAi.ENHANCE, selection.toString(), onAccept::run);
    }
}
