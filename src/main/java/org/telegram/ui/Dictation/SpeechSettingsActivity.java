/*
 * Builds a speech-to-text settings list with an informational header, a live-text toggle, a
 * language section made of custom Row views, an on-device or cloud transcription choice, and
 * extras shown only in debug or beta builds. fillItems assembles the items from cached views and
 * the current DictationAsr state, and onClick handles taps on the standard items. Row views handle
 * their own taps and call back through onChanged and onName. A listener added in createView and
 * removed in onFragmentDestroy sends model changes to onModelsChanged, which rebuilds, refreshes
 * or just re-syncs the rows. Each Row derives its state in update() and animates in onDraw between
 * a download pill, a progress spinner, a success tick and a checkbox.
 */
package org.telegram.ui.Dictation;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.AnimatedFloat;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.Bulletin;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ButtonBounce;
import org.telegram.ui.Components.CheckBox2;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.Premium.PremiumFeatureBottomSheet;
import org.telegram.ui.Components.Premium.PremiumGradient;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Gifts.GiftMarketMorphMenu;
import org.telegram.ui.VoiceLive.VoiceLive;

/**
 * Speech-to-text settings page.
 */
public class SpeechSettingsActivity extends UniversalFragment {

    /**
     * Wrapping resources provider, built lazily and cached so getResourceProvider hands out the
     * same instance each time.
     */
    private Theme.ResourcesProvider accentRp;

    /**
     * Treats the page as dark when the white background colour's perceived brightness is below
     * 0.5. It reads through super.getResourceProvider because the overridden getter would route
     * through accentRp, which calls nightPage again, recursing without end.
     */
    private boolean nightPage() {
        return AndroidUtilities.computePerceivedBrightness(Theme.getColor(Theme.key_windowBackgroundWhite, super.getResourceProvider())) < 0.5f;
    }

    @Override
    public Theme.ResourcesProvider getResourceProvider() {
        if (accentRp == null) {
            Theme.ResourcesProvider rp = super.getResourceProvider();
            // nightPage is checked on every lookup rather than once, so the two overrides follow
            // the current background. On a dark page, checked switch tracks take the add-button
            // colour, and blue headers take that colour blended 28% toward white. Every other key
            // goes to the base provider unchanged.
            accentRp = key -> {
                if (nightPage() && key == Theme.key_switchTrackChecked)
                    return Theme.getColor(Theme.key_featuredStickers_addButton, rp);
                if (nightPage() && key == Theme.key_windowBackgroundWhiteBlueHeader)
                    return ColorUtils.blendARGB(Theme.getColor(Theme.key_featuredStickers_addButton, rp), 0xFFFFFFFF, .28f);
                return Theme.getColor(key, rp);
            };
        }
        return accentRp;
    }

    /**
     * Language rows get item ids ID_LANGUAGE + index (100, 101, ...). All other fixed ids are
     * below 100, so they cannot collide with a language row.
     */
    private static final int ID_AUTO = 1;
    private static final int ID_LANGUAGE = 100;
    private static final int ID_DELETE = 4;
    private static final int ID_LIVE_TEXT = 6;

    /**
     * Row for the auto-detect switch; it has no language and therefore no model.
     */
    private Row autoRow;
    /**
     * Parallel arrays: languageRows[i] displays rowLanguages[i]. Both start empty so loops over
     * them are harmless before createView runs.
     */
    private Row[] languageRows = new Row[0];
    private String[] rowLanguages = new String[0];
    /**
     * Kept in a field so the same Runnable instance is passed to both addListener and
     * removeListener.
     */
    private final Runnable onModelsChanged = this::onModelsChanged;

    /**
     * Language to scroll to and flash once; highlightLanguageRow clears it only after the row is
     * actually found in the list.
     */
    private String highlightLanguage;

    private static final int ID_DELETE_TRANSCRIPTIONS = 5;
    private static final int ID_COMPACT = 12;
    private static final int ID_TRANSCRIBE_DEVICE = 10;
    private static final int ID_TRANSCRIBE_CLOUD = 11;
    private static final int ID_SHOW_DETECTED = 8;

    public SpeechSettingsActivity() {}

    /**
     * Opens the page and later scrolls to and highlights the row matching this language.
     */
    public SpeechSettingsActivity(String highlightLanguage) {
        this.highlightLanguage = highlightLanguage;
    }

    @Override
    protected boolean useSimpleActionBar() {
        return true;
    }

    @Override
    public View createView(Context context) {
        setHasOwnBackground(true);

        // A null language gives a Row with no model: the shorter 50dp layout, no size or pill, and
        // a divider.
        autoRow = new Row(context, null, LocaleController.getString(R.string.SpeechToTextAutoDetect), false, true);
        // Every language row's checked state depends on auto-detect, so all rows are refreshed
        // after the toggle.
        autoRow.setOnClickListener(v -> {
            DictationAsr.setAutoDetect(!DictationAsr.isAutoDetect());
            updateRows();
        });
        // Rows are created before the list is built so they exist whenever fillItems reads autoRow
        // and languageRows; fillItems skips null rows.
        createLanguageRows(context);

        fragmentView = super.createView(context);
        listView.setSections();
        listView.setSectionsDrawBackground(true);
        // Registered only once the list exists, because onModelsChanged dereferences listView.
        DictationAsr.addListener(onModelsChanged);
        // The refresh result comes back through onModelsChanged if the language list or download
        // state changes.
        DictationModels.refresh();
        highlightLanguageRow();
        return fragmentView;
    }

    /**
     * Maps the requested language to an item id by the index of the first sameLanguage match, for
     * example index 3 → id 103. It then finds the adapter position and scrolls so the row sits
     * 120dp from the top. If the language or its position is not found, it returns without
     * clearing highlightLanguage, so a later call from onModelsChanged can retry once the row
     * exists.
     */
    private void highlightLanguageRow() {
        if (highlightLanguage == null || listView == null) return;
        int id = -1;
        for (int i = 0; i < rowLanguages.length; i++) {
            if (DictationLanguages.sameLanguage(rowLanguages[i], highlightLanguage)) {
                id = ID_LANGUAGE + i;
                break;
            }
        }
        if (id < 0) return;
        final int itemId = id;
        int pos = listView.findPositionByItemId(itemId);
        if (pos < 0) return;
        highlightLanguage = null;
        if (listView.getLayoutManager() instanceof LinearLayoutManager)
            ((LinearLayoutManager) listView.getLayoutManager()).scrollToPositionWithOffset(pos, dp(120));
        else listView.scrollToPosition(pos);
        // The 200ms delay lets the scroll settle. The position is looked up again through the
        // supplier because the list may have shifted in the meantime.
        AndroidUtilities.runOnUIThread(() -> {
            if (listView != null) listView.highlightRow(() -> listView.findPositionByItemId(itemId));
        }, 200);
    }

    /**
     * Whether the last fillItems pass added the delete-models button; onModelsChanged compares it
     * with showDelete() to decide whether the list needs rebuilding.
     */
    private boolean deleteShown;
    private static boolean showDelete() { return DictationAsr.anyDownloaded(); }

    /**
     * Rebuilds one Row per entry of DictationAsr.languages(), replacing both parallel arrays, and
     * wires each row's callbacks back to this page.
     */
    private void createLanguageRows(Context context) {
        String[] langs = DictationAsr.languages();
        rowLanguages = langs;
        languageRows = new Row[langs.length];
        for (int i = 0; i < langs.length; i++) {
            DictationAsr.Model m = DictationAsr.modelOf(langs[i]);
            // Passed as showSize, so the size appears only on the first row of each consecutive
            // run sharing one model. For example, with [a, b, c] where a and b share model M1 and
            // c uses M2, rows a and c show a size.
            boolean firstOfModel = i == 0 || DictationAsr.modelOf(langs[i - 1]) != m;
            // lastOfModel is passed as the divider flag and is true for every row except the final
            // one; fillItems later decides the final row's divider.
            boolean lastOfModel = i < langs.length - 1;
            // Falls back to the raw language code when no display name is available.
            String name = DictationController.languageName(langs[i]);
            Row row = new Row(context, langs[i], name != null ? name : langs[i], firstOfModel, lastOfModel);
            languageRows[i] = row;
            // Pill actions and variant changes can alter DictationAsr state read by other rows, so
            // onChanged refreshes every row rather than just this one.
            row.onName = () -> showVariants(row);
            row.onChanged = this::updateRows;
            // Row.onClick updates only its own row, so the remaining rows are refreshed too, since
            // the shared state they read may have changed.
            row.setOnClickListener(v -> {
                row.onClick();
                updateRows();
            });
        }
    }

    /**
     * Opens a morph menu anchored on the row's invisible anchor view and adds it as a full-size
     * overlay on the fragment root. The draw callback paints listView into the menu's canvas at
     * the list's offset. Each variant tag becomes a check row, ticked when it equals the current
     * variant; picking one stores it and refreshes the row's name.
     */
    private void showVariants(Row row) {
        // Needs a ViewGroup root to host the overlay. anchor exists only on rows with more than
        // one variant.
        if (!(fragmentView instanceof ViewGroup) || row.anchor == null) return;
        final ViewGroup container = (ViewGroup) fragmentView;
        GiftMarketMorphMenu menu = new GiftMarketMorphMenu(getContext(), row.anchor, getResourceProvider(), c -> {
            c.save();
            c.translate(listView.getX(), listView.getY());
            listView.draw(c);
            c.restore();
        });
        menu.setMinWidth(220).setMaxHeight(292).setAnchorFill(0).setKeepAnchorBackground(true);
        int color = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        String current = DictationAsr.variant(row.model, row.lang);
        for (String tag : row.variants) {
            menu.addRow(DictationController.makeCheckRow(getContext(), DictationController.variantFullName(tag), color, tag.equals(current)), 44, () -> {
                DictationAsr.setVariant(row.lang, tag);
                row.update();
            });
        }
        // The menu must be focusable and hold focus (requestFocus below) for the back-key listener
        // to receive events.
        menu.setFocusableInTouchMode(true);
        menu.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            // Back is consumed on both down and up so it never reaches the page, and the menu
            // closes on release.
            if (event.getAction() == KeyEvent.ACTION_UP)
                menu.close(null);
            return true;
        });
        container.addView(menu, new FrameLayout.LayoutParams(-1, -1));
        menu.requestFocus();
        menu.open();
    }

    /**
     * Responds in three tiers. If the language list changed element-wise, it rebuilds the rows,
     * refreshes the list and retries the pending highlight. Otherwise, if the delete button's
     * visibility would flip, it refreshes the list. Otherwise it only re-syncs the existing rows
     * in place.
     */
    private void onModelsChanged() {
        // Without a context or list the rebuild is skipped and control falls to the lighter
        // branches; with listView null, that ends in updateRows.
        if (!Arrays.equals(rowLanguages, DictationAsr.languages()) && getContext() != null && listView != null) {
            createLanguageRows(getContext());
            listView.adapter.update(true);
            highlightLanguageRow();
        } else if (deleteShown != showDelete() && listView != null && listView.adapter != null)
            listView.adapter.update(true);
        else
            updateRows();
    }

    @Override
    public void onFragmentDestroy() {
        // Unregisters the listener added in createView so model changes no longer reach a
        // destroyed page.
        DictationAsr.removeListener(onModelsChanged);
        super.onFragmentDestroy();
    }

    @Override
    protected RecyclerListView getListViewForSimpleGlass() { return listView; }

    @Override
    public boolean isSupportEdgeToEdge() { return true; }

    @Override
    protected CharSequence getTitle() { return LocaleController.getString(R.string.SpeechToTextPageTitle); }

    /**
     * Returns a FrameLayout whose child 0 is a tinted 26dp icon and child 1 is a vertical
     * title-and-text column inset 41dp. getCompactView depends on that child order.
     */
    private View compactRow(int icon, CharSequence title, CharSequence text) {
        Context ctx = getContext();
        FrameLayout row = new FrameLayout(ctx);
        ImageView iv = new ImageView(ctx);
        iv.setImageResource(icon);
        iv.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()), PorterDuff.Mode.SRC_IN));
        row.addView(iv, LayoutHelper.createFrame(26, 26, Gravity.LEFT | Gravity.TOP, -1, 5, 0, 0));

        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView t1 = new TextView(ctx);
        t1.setTypeface(AndroidUtilities.bold());
        t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        t1.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        t1.setText(title);
        texts.addView(t1);
        // A links-aware TextView is used so link spans in the body text can be tapped.
        TextView t2 = new LinkSpanDrawable.LinksTextView(ctx, getResourceProvider());
        t2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        t2.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText4, getResourceProvider()));
        t2.setLineSpacing(dp(1.5f), 1f);
        t2.setText(text);
        texts.addView(t2, LayoutHelper.createLinear(-1, -2, 0, 2, 0, 0));
        // Clipping is disabled on the column and the row so the learn-more link, placed with a
        // negative left margin, and its ripple can draw past the column edge.
        texts.setClipChildren(false);
        texts.setClipToPadding(false);
        row.setClipChildren(false);
        row.addView(texts, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 41, 0, 0, 0));
        return row;
    }

    /**
     * Builds a tappable "learn more" label whose trailing ">" is replaced by a tinted arrow icon.
     * It has a rounded ripple, and a tap opens the privacy sheet using the switch-track accent
     * key.
     */
    private TextView createLearnMore() {
        final TextView link = new TextView(getContext());
        link.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        final int blue = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4, getResourceProvider());
        link.setTextColor(blue);
        SpannableStringBuilder lt = new SpannableStringBuilder(LocaleController.getString(R.string.SpeechToTextLearnMorePlain)).append(" >");
        ColoredImageSpan arrow = new ColoredImageSpan(R.drawable.msg_arrowright);
        arrow.setColorKey(Theme.key_windowBackgroundWhiteBlueText4);
        arrow.setSize(dp(16));
        arrow.setWidth(dp(10));
        arrow.setTranslateX(-dp(4.5f));
        arrow.setTranslateY(dp(1));
        // The span covers only the final character, the ">" appended above, so the arrow image
        // stands in for it.
        lt.setSpan(arrow, lt.length() - 1, lt.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        link.setText(lt);
        link.setPadding(dp(6.75f), dp(3), dp(5), dp(3));
        // The mask's colour only defines the ripple's rounded shape; the visible ripple colour is
        // the 14%-alpha blue.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF);
        mask.setCornerRadius(dp(8));
        link.setBackground(new RippleDrawable(ColorStateList.valueOf(Theme.multAlpha(blue, .14f)), null, mask));
        link.setOnClickListener(v -> SpeechPrivacySheet.show(getContext(), getResourceProvider(), Theme.key_switchTrackChecked));
        return link;
    }

    /**
     * Cached so every fillItems pass reuses one header view instead of building a new one.
     */
    private View compactView;
    private View getCompactView() {
        if (compactView == null) {
            LinearLayout col = new LinearLayout(getContext());
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(dp(21), dp(16), dp(21), dp(13));

            View priv = compactRow(R.drawable.speech_row_lock, LocaleController.getString(R.string.SpeechToTextInformerPrivateTitle), LocaleController.getString(R.string.SpeechToTextInformerPrivateText));
            // Child 1 is the text column created in compactRow; the cast fails if that order
            // changes.
            LinearLayout privTexts = (LinearLayout) ((FrameLayout) priv).getChildAt(1);
            // The -6.75dp margin cancels the link's 6.75dp left padding, so its text lines up with
            // the body text above it.
            privTexts.addView(createLearnMore(), LayoutHelper.createLinear(-2, -2, Gravity.LEFT, -6.75f, -1, 0, 0));
            // Display order is dictation, captions, then privacy. The privacy block is built first
            // only so the link can be attached to it.
            col.addView(compactRow(R.drawable.speech_row_mic, LocaleController.getString(R.string.SpeechToTextPlateTitle), LocaleController.getString(R.string.SpeechToTextInformerDictationText)));
            col.addView(compactRow(R.drawable.speech_row_captions, LocaleController.getString(R.string.SpeechToTextCaptionsPlateTitle), LocaleController.getString(R.string.SpeechToTextInformerCaptionsText)), LayoutHelper.createLinear(-1, -2, 0, 16, 0, 0));
            col.addView(priv, LayoutHelper.createLinear(-1, -2, 0, 16, 0, 0));
            col.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, getResourceProvider()));
            compactView = col;
        }
        return compactView;
    }

    /**
     * Rebuilds the whole list in order: header card, live-text switch, language section with
     * optional red buttons, transcription mode radios, and the debug-only switch. It finishes by
     * re-syncing the Row views.
     */
    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asCustom(ID_COMPACT, getCompactView()));
        items.add(UItem.asShadow(null));

        items.add(UItem.asCheck(ID_LIVE_TEXT, LocaleController.getString(R.string.SpeechToTextLiveText))
                .setChecked(VoiceLive.isEnabled()));
        items.add(UItem.asShadow(LocaleController.getString(R.string.SpeechToTextLiveTextInfo)));

        // whiteSectionStart and whiteSectionEnd bracket items that share one white section
        // background.
        adapter.whiteSectionStart();
        items.add(UItem.asHeader(LocaleController.getString(R.string.SpeechToTextLanguages)));
        if (autoRow != null) items.add(UItem.asCustom(ID_AUTO, autoRow));
        for (int i = 0; i < languageRows.length; i++) {
            if (languageRows[i] != null) items.add(UItem.asCustom(ID_LANGUAGE + i, languageRows[i]));
        }
        final boolean beta = BuildVars.DEBUG_VERSION || BuildVars.isBetaApp();
        // Recorded here so onModelsChanged can tell when the delete button's presence would
        // change.
        deleteShown = showDelete();
        // The last language row shows a divider only when a red button follows it inside the
        // section.
        if (languageRows.length > 0 && languageRows[languageRows.length-1] != null)
            languageRows[languageRows.length-1].setDivider(deleteShown || beta);
        if (deleteShown)
            items.add(UItem.asButton(ID_DELETE, LocaleController.getString(R.string.SpeechToTextDeleteModels)).red());
        if (beta) items.add(UItem.asButton(ID_DELETE_TRANSCRIPTIONS, LocaleController.getString(R.string.SpeechToTextDeleteTranscriptions)).red());
        adapter.whiteSectionEnd();

        items.add(UItem.asShadow(null));
        // The two radios are complementary, so exactly one is checked from this single value.
        final boolean local = DictationAsr.isLocalTranscription(currentAccount);
        adapter.whiteSectionStart();
        items.add(UItem.asHeader(LocaleController.getString(R.string.SpeechToTextTranscriptionHeader)));
        items.add(UItem.asRadio(ID_TRANSCRIBE_DEVICE, LocaleController.getString(R.string.SpeechToTextTranscriptionOnDevice)).setChecked(local));
        // The trailing "*" is a placeholder for the premium star span. If the star drawable is
        // null, the asterisk stays as plain text.
        SpannableStringBuilder cloud = new SpannableStringBuilder(LocaleController.getString(R.string.SpeechToTextTranscriptionCloud)).append("  *");
        Drawable star = PremiumGradient.getInstance().premiumStarMenuDrawable;
        if (star != null) {
            // Wrapped so the star draws at a fixed 18dp size, and centred on the text line by
            // ALIGN_CENTER.
            Drawable s = new AnimatedEmojiDrawable.WrapSizeDrawable(star, AndroidUtilities.dp(18), AndroidUtilities.dp(18));
            s.setBounds(0, 0, AndroidUtilities.dp(18), AndroidUtilities.dp(18));
            cloud.setSpan(new ImageSpan(s, ImageSpan.ALIGN_CENTER), cloud.length() - 1, cloud.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        items.add(UItem.asRadio(ID_TRANSCRIBE_CLOUD, cloud).setChecked(!local));
        adapter.whiteSectionEnd();
        items.add(UItem.asShadow(LocaleController.getString(R.string.SpeechToTextTranscriptionInfo)));

        if (BuildVars.DEBUG_VERSION || BuildVars.isBetaApp()) {
            items.add(UItem.asCheck(ID_SHOW_DETECTED, "Show Detected Languages").setChecked(DictationAsr.isShowDetected()));
            items.add(UItem.asShadow(null));
        }

        // Brings the custom rows up to date after every list rebuild.
        updateRows();
    }

    private void updateRows() {
        if (autoRow != null) autoRow.update();
        for (Row r : languageRows) if (r != null) r.update();
    }

    /**
     * Dispatches adapter item taps by id. The toggles flip a stored setting and refresh the list.
     * Cloud mode is gated behind premium, and each mode change is broadcast to every activated
     * account.
     */
    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == ID_DELETE_TRANSCRIPTIONS) {
            // Clears stored transcriptions on every activated account, but only the current
            // account's callback shows a bulletin, so one count appears.
            for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
                if (UserConfig.getInstance(a).isClientActivated()) {
                    final boolean current = a == currentAccount;
                    MessagesStorage.getInstance(a).deleteLocalVoiceTranscriptions(count -> {
                        if (current) BulletinFactory.of(this).createSimpleBulletin(R.raw.ic_delete, LocaleController.formatPluralString("SpeechToTextTranscriptionsDeleted", count)).show();
                    });
                }
            }
            return;
        }
        if (item.id == ID_SHOW_DETECTED) {
            DictationAsr.setShowDetected(!DictationAsr.isShowDetected());
            listView.adapter.update(true);
            return;
        }
        if (item.id == ID_LIVE_TEXT) {
            VoiceLive.setEnabled(!VoiceLive.isEnabled());
            listView.adapter.update(true);
            return;
        }
        if (item.id == ID_TRANSCRIBE_DEVICE || item.id == ID_TRANSCRIBE_CLOUD) {
            final boolean local = item.id == ID_TRANSCRIBE_DEVICE;
            // Cloud transcription requires premium. Non-premium users get a 2.75s bulletin whose
            // action opens the premium feature sheet, and the setting stays unchanged.
            if (!local && !UserConfig.getInstance(currentAccount).isPremium()) {
                Bulletin b = BulletinFactory.of(this).createSimpleBulletin(R.raw.star_premium_2, AndroidUtilities.replaceTags(LocaleController.getString(R.string.SpeechToTextTranscriptionCloudPremium)), LocaleController.getString(R.string.ViewAction), 2750, () -> showDialog(new PremiumFeatureBottomSheet(this, 8, true)));
                // Raises the bulletin's text limit to five lines.
                if (b.getLayout() instanceof Bulletin.LottieLayout)
                    ((Bulletin.LottieLayout) b.getLayout()).textView.setMaxLines(5);
                b.show();
                return;
            }
            // Choosing the already active mode does nothing, which avoids needless notifications
            // and refreshes.
            if (local == DictationAsr.isLocalTranscription(currentAccount)) return;
            DictationAsr.setLocalTranscription(currentAccount, local);
            // Each activated account is notified so its views can re-read the transcription lock
            // state.
            for (int a = 0; a < UserConfig.MAX_ACCOUNT_COUNT; a++) {
                if (UserConfig.getInstance(a).isClientActivated())
                    NotificationCenter.getInstance(a).postNotificationName(NotificationCenter.updateTranscriptionLock);
            }
            listView.adapter.update(true);
            return;
        }
        // After deleting all models the list is refreshed, which can hide this button once nothing
        // remains downloaded.
        if (item.id == ID_DELETE) {
            DictationAsr.deleteAll();
            listView.adapter.update(true);
        }
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) { return false; }

    /**
     * Custom list row for either the auto-detect switch (language null, model null) or a single
     * language. update() derives all flags from DictationAsr. onDraw morphs between a label pill,
     * a spinner, a success tick and the trailing checkbox using eased animated values, and
     * onTouchEvent separates taps on the pill, the name and the row body.
     */
    private static class Row extends FrameLayout {

        /**
         * How long, in ms, the success tick is held after a download finishes before the row turns
         * into a checkbox.
         */
        private static final long SUCCESS_HOLD = 1800;

        private final boolean showSize;
        private final String lang;
        private final DictationAsr.Model model;
        final String[] variants;

        private String name;
        private String size;
        private boolean on;
        /**
         * downloaded follows isLanguageUserDownloaded and modelDownloaded follows
         * isLanguageDownloaded. A language whose model is present but not yet user-downloaded
         * shows the Select label.
         */
        private boolean downloaded;
        private boolean modelDownloaded;
        private boolean downloading;
        /**
         * Set when an update is started from the pill. It switches progress tracking from the
         * user-download counters to the general ones until the download ends.
         */
        private boolean updating;
        private boolean updatable;
        private float progress;

        private final CheckBox2 check;
        /**
         * The drawable is painted directly in onDraw rather than attached to a view, so its
         * invalidations are forwarded to the row.
         */
        private final AnimatedTextView.AnimatedTextDrawable subText = new AnimatedTextView.AnimatedTextDrawable(false, false, false, true, true) {
            @Override
            public void invalidateSelf() { Row.this.invalidate(); }
        };
        private final AnimatedFloat sizeT = new AnimatedFloat(this, 0, 320, CubicBezierInterpolator.EASE_OUT_QUINT);

        private final String DOWNLOAD = LocaleController.getString(R.string.SpeechToTextDownload);
        private final String SELECT = LocaleController.getString(R.string.SpeechToTextSelect);
        private final String UPDATE = LocaleController.getString(R.string.SpeechToTextUpdate);
        private String label = DOWNLOAD;
        /**
         * Uptime when a download completed; 0 means there is no success state.
         */
        private long successAt;
        private final RectF arc = new RectF();
        /**
         * Set during each onDraw and used for hit-testing in onTouchEvent, so taps are tested
         * against the pill's last drawn bounds.
         */
        private final RectF pill = new RectF();
        private final Path pillClip = new Path();
        private final AnimatedFloat progressT = new AnimatedFloat(this, 0, 300, CubicBezierInterpolator.EASE_OUT_QUINT);
        private final AnimatedFloat downloadedT = new AnimatedFloat(this, 0, 420, CubicBezierInterpolator.EASE_OUT_QUINT);
        private final AnimatedFloat downloadingT = new AnimatedFloat(this, 0, 420, CubicBezierInterpolator.EASE_OUT_QUINT);
        private final AnimatedFloat successT = new AnimatedFloat(this, 0, 380, CubicBezierInterpolator.EASE_OUT_QUINT);
        private final Path checkPath = new Path();
        private final PathMeasure checkMeasure = new PathMeasure();
        private final Path checkPart = new Path();
        private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Tracks the pill's pressed state and supplies its press-scale for drawing.
         */
        private final ButtonBounce pillBounce = new ButtonBounce(this);

        private final Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint pillTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint sizePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private boolean divider;
        private Drawable arrowDrawable;
        /**
         * Invisible view laid over the name and arrow in onLayout. It serves as the variant menu's
         * anchor and defines the name's tap area. It exists only when there are several variants.
         */
        View anchor;
        Runnable onChanged;
        Runnable onName;
        /**
         * Keeps the pill in its circular spinner shape after success until the pill disappears, so
         * it collapses rather than widening back into a label.
         */
        private boolean hadSpinner;
        private long spinLast;
        private float spinAngle;

        /**
         * When the model offers more than one variant, the passed name is replaced by the current
         * variant's full name and the anchor plus arrow styling are set up. After the first
         * update() the animated values are forced to their targets, so a newly created row appears
         * without animating.
         */
        Row(Context context, String language, String name, boolean showSize, boolean divider) {
            super(context);
            setWillNotDraw(false);
            this.lang = language;
            this.name = name;
            this.showSize = showSize;
            this.divider = divider;

            model = language != null ? DictationAsr.modelOf(language) : null;
            variants = model != null ? model.variants(language) : new String[0];
            if (variants.length > 1) {
                anchor = new View(context);
                addView(anchor, new FrameLayout.LayoutParams(0, 0));
                this.name = DictationController.variantFullName(DictationAsr.variant(model, language));
                arrowPaint.setStyle(Paint.Style.STROKE);
                arrowPaint.setStrokeWidth(AndroidUtilities.dpf2(1.66f));
                arrowPaint.setStrokeCap(Paint.Cap.ROUND);
                arrowPaint.setStrokeJoin(Paint.Join.ROUND);
            }
            namePaint.setTextSize(AndroidUtilities.dp(16));
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeCap(Paint.Cap.ROUND);
            ringPaint.setStrokeWidth(AndroidUtilities.dpf2(2f));
            pillTextPaint.setTextSize(AndroidUtilities.dp(14));
            subText.setTextSize(AndroidUtilities.dp(14));
            subText.setAnimationProperties(.3f, 0, 400, 6, CubicBezierInterpolator.EASE_OUT_QUINT);
            subText.setScaleProperty(.2f);
            subText.setAllowCancel(true);
            subText.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
            pillTextPaint.setTypeface(AndroidUtilities.bold());

            check = new CheckBox2(context, 26);
            check.setDrawUnchecked(false);
            check.setColor(0xFFFFFFFF, -1, Theme.key_featuredStickers_addButton);
            check.setDrawBackgroundAsArc(-1);
            // The checkbox sits at the trailing edge (right, or left in RTL) with 20dp margins,
            // vertically centred.
            addView(check, LayoutHelper.createFrame(26, 26, (LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, 20, 0, 20, 0));
            // Hidden from accessibility because the row itself reports checked state and actions
            // in onInitializeAccessibilityNodeInfo.
            check.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (anchor != null) anchor.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setFocusable(true);
            update();
            progressT.force(progress);
            sizeT.force(downloaded ? 0 : 1);
            downloadedT.force(pill() ? 0f : 1f);
            downloadingT.force(busy() ? 1f : 0f);
        }

        /**
         * The divider adds 1px to the measured height in onMeasure, so a change needs a relayout
         * as well as a redraw.
         */
        void setDivider(boolean divider) {
            if (this.divider == divider) return;
            this.divider = divider;
            requestLayout();
            invalidate();
        }

        /**
         * Re-reads this row's state from DictationAsr, detects finished downloads and deletions by
         * comparing with the previous flags, and pushes the results to the checkbox, subtitle,
         * accessibility and background.
         */
        void update() {
            if (anchor != null) {
                String n = DictationController.variantFullName(DictationAsr.variant(model, lang));
                // The anchor's width depends on the name, so a changed variant name triggers a
                // relayout.
                if (!n.equals(name)) {
                    name = n;
                    requestLayout();
                }
            }
            final boolean wasDownloading = downloading;
            final boolean wasDownloaded = downloaded;
            if (model == null) {
                // The auto-detect row always counts as downloaded, and its checkbox mirrors the
                // auto-detect setting.
                downloaded = modelDownloaded = true;
                on = DictationAsr.isAutoDetect();
            } else {
                modelDownloaded = DictationAsr.isLanguageDownloaded(lang);
                downloaded = DictationAsr.isLanguageUserDownloaded(lang);
                // A language is checked only when downloaded, auto-detect is off, and the language
                // is enabled.
                on = downloaded && !DictationAsr.isAutoDetect() && DictationAsr.isLanguageEnabled(lang);
            }
            // While updating, any download of the language counts; otherwise only a user-started
            // download does.
            final boolean loading = model != null && (updating ? DictationAsr.isLanguageDownloading(lang) : DictationAsr.isLanguageUserDownloading(lang));
            if (!loading) updating = false;
            // A background download of an already-downloaded language shows no progress unless
            // this row started it as an update.
            downloading = loading && (!downloaded || updating);
            updatable = downloaded && !downloading && DictationAsr.updatableModel(lang) != null;
            // The label is frozen while downloading so the pill's text does not change mid-morph.
            // Otherwise it is Update if downloaded, Select if only the model is present, and
            // Download if neither.
            if (pill() && !downloading) label = downloaded ? UPDATE : (modelDownloaded ? SELECT : DOWNLOAD);
            size = showSize && model != null && model.bytes > 0 ? model.size() : null;
            progress = model != null ? (updating ? DictationAsr.languageProgress(lang) : DictationAsr.userLanguageProgress(lang)) : 0;
            // A download finishing while attached starts the success hold. The delayed update runs
            // 20ms after the hold ends, when success() is false, so the pill can morph into the
            // checkbox.
            if (wasDownloading && !downloading && downloaded && isAttachedToWindow()) {
                successAt = SystemClock.uptimeMillis();
                postDelayed(this::update, SUCCESS_HOLD + 20);
            }
            if (downloading) successAt = 0;
            // A deletion snaps the spinner and tick animations back to zero instead of animating
            // them.
            if (wasDownloaded && !downloaded && !downloading) {
                successAt = 0;
                hadSpinner = false;
                successT.force(0);
                downloadingT.force(0);
            }
            // hadSpinner latches on during a download or success and resets only once the pill
            // shows again.
            if (downloading || success()) hadSpinner = true;
            else if (pill()) hadSpinner = false;
            // The checkbox does not animate during the success hold, since it fades in separately
            // through its alpha.
            check.setChecked(on, isAttachedToWindow() && !success());
            CharSequence sub = subtitle();
            subText.setText(sub != null ? sub : "", isAttachedToWindow() && !LocaleController.isRTL);
            if (wasDownloading && !downloading && downloaded && isAttachedToWindow() && AndroidUtilities.isAccessibilityTouchExplorationEnabled())
				announceForAccessibility(LocaleController.formatString(R.string.SpeechToTextAccDownloaded, name));
            // Only downloaded rows get a selector background. Comparing with the current
            // background avoids replacing the drawable on every update.
            if (downloaded != (getBackground() != null)) setBackground(downloaded ? Theme.getSelectorDrawable(false) : null);
            invalidate();
        }

        /**
         * Returns null for the auto row, "downloading N%" while downloading (progress 0.426 → 43),
         * "downloaded" when either flag is set, otherwise the model size, or null if the size is
         * unknown.
         */
        private CharSequence subtitle() {
            if (model == null) return null;
            if (downloading) return LocaleController.formatString(R.string.SpeechToTextLangDownloading, Math.round(progress * 100));
            if (downloaded || modelDownloaded) return LocaleController.getString(R.string.SpeechToTextLangDownloaded);
            return model.bytes > 0 ? model.size() : null;
        }

        /**
         * The pill shows when the language is not downloaded, has an update, is downloading, or is
         * within the success hold.
         */
        private boolean pill() {
            return !downloaded || updatable || downloading || success();
        }

        private boolean success() {
            return successAt != 0 && SystemClock.uptimeMillis() - successAt < SUCCESS_HOLD;
        }

        /**
         * Stays true after the pill disappears if a spinner was shown, so the pill shrinks away as
         * a circle instead of re-expanding to its label.
         */
        private boolean busy() { return downloading || success() || (!pill() && hadSpinner); }

        /**
         * Marks a present model's language as downloaded. Under auto-detect it selects the
         * language; otherwise it enables it alongside others.
         */
        private void selectDownloaded() {
            DictationAsr.markLanguageDownloaded(lang);
            if (DictationAsr.isAutoDetect()) DictationAsr.selectLanguage(lang);
            else DictationAsr.setLanguageEnabled(lang, true);
        }

        /**
         * Ignored while downloading. updating is set before starting the update so the next
         * update() tracks general progress. The page's onChanged refreshes all rows; without it
         * only this row updates.
         */
        private void onPillClick() {
            if (downloading) return;
            if (!downloaded) {
                if (modelDownloaded) selectDownloaded();
                else DictationAsr.download(model, lang);
            } else if (updatable) {
                updating = true;
                DictationAsr.update(DictationAsr.updatableModel(lang));
            }
            if (onChanged != null) onChanged.run(); else update();
        }

        /**
         * Whole-row tap: undownloaded rows select or start a download, unless already downloading.
         * Downloaded rows become the single selection under auto-detect, or toggle their enabled
         * flag otherwise.
         */
        void onClick() {
            if (!downloaded) {
                if (!downloading) {
                    if (modelDownloaded) selectDownloaded();
                    else DictationAsr.download(model, lang);
                }
            } else if (DictationAsr.isAutoDetect()) {
                DictationAsr.selectLanguage(lang);
            } else {
                DictationAsr.setLanguageEnabled(lang, !DictationAsr.isLanguageEnabled(lang));
            }
            update();
        }

        /**
         * Speaks name, size (when the model isn't present) and state, for example "name, size, not
         * downloaded". Downloaded rows present as checkable checkboxes; others present as buttons.
         */
        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            final StringBuilder text = new StringBuilder(name);
            if (size != null && !modelDownloaded) text.append(", ").append(size);
            if (downloading) text.append(", ").append(LocaleController.formatString(R.string.SpeechToTextAccDownloading, Math.round(progress * 100)));
            else if (!downloaded) text.append(", ").append(LocaleController.getString(modelDownloaded ? R.string.SpeechToTextLangDownloaded : R.string.SpeechToTextAccNotDownloaded));
            else if (updatable) text.append(", ").append(LocaleController.getString(R.string.SpeechToTextAccUpdateAvailable));
            info.setText(text);
            info.setClassName(downloaded ? "android.widget.CheckBox" : "android.widget.Button");
            info.setCheckable(downloaded);
            info.setChecked(downloaded && on);
            // The click action is labelled Select or Download to match what onClick would do.
            if (!downloaded && !downloading) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, modelDownloaded ? SELECT : DOWNLOAD));
            if (updatable) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.acc_action_speech_update, UPDATE));
            if (anchor != null && onName != null) info.addAction(new AccessibilityNodeInfo.AccessibilityAction(R.id.acc_action_speech_variants, LocaleController.getString(R.string.SpeechToTextAccVariants)));
        }

        /**
         * Routes the custom update and variants actions to the same handlers as the pill and name
         * taps.
         */
        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            if (action == R.id.acc_action_speech_update && updatable) { onPillClick(); return true; }
            if (action == R.id.acc_action_speech_variants && anchor != null && onName != null) { onName.run(); return true; }
            return super.performAccessibilityAction(action, arguments);
        }

        /**
         * Measures the name at 16dp; before layout (width 0) it returns that width unchanged.
         * Otherwise the available width is the row width minus 21dp and 21dp margins, the 18dp
         * arrow if present, the widest pill label plus 28dp, and 17dp. The font shrinks
         * proportionally but never below 60%. For example, a 300px name with 240px available is
         * drawn at 0.8 × 16dp. The size is reset first so repeated calls don't compound the
         * shrink.
         */
        private float fitName() {
            namePaint.setTextSize(AndroidUtilities.dp(16));
            sizePaint.setTextSize(AndroidUtilities.dp(14));
            float nameW = namePaint.measureText(name);
            if (getWidth() <= 0) return nameW;
            float pillW = Math.max(Math.max(pillTextPaint.measureText(DOWNLOAD), pillTextPaint.measureText(UPDATE)), pillTextPaint.measureText(SELECT)) + dp(28);
            float avail = getWidth() - dp(21) - (anchor != null ? dp(18) : 0) - dp(21) - pillW - dp(17);
            if (nameW > avail && avail > 0) {
                namePaint.setTextSize(AndroidUtilities.dp(16) * Math.max(.6f, avail / nameW));
                nameW = namePaint.measureText(name);
            }
            return nameW;
        }

        /**
         * True when x lies within the anchor's horizontal span, with 8dp of slop on either side.
         */
        private boolean onNameArea(float x) {
            return anchor != null && onName != null && x >= anchor.getLeft() - dp(8) && x <= anchor.getRight() + dp(8);
        }

        /**
         * The anchor covers the fitted name plus 18dp for the arrow, with 6dp extra on each side.
         * It is 34dp tall, centred on the name line, and mirrored from the right edge in RTL.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            if (anchor != null) {
                int w = (int) (fitName() + dp(18)), h = dp(34);
                int y = Math.round(dp(model == null ? 25 : 21.5f) - h / 2f);
                int x = LocaleController.isRTL ? getWidth() - dp(21) - w : dp(21);
                anchor.layout(x - dp(6), y, x + w + dp(6), y + h);
            }
        }

        /**
         * A release on the name area (unless the pill is pressed) sends super a cancel copy to
         * clear the row's pressed state without a click, then opens the variant menu. A press on
         * an active pill claims the gesture, moving off the pill releases it, and a release on it
         * triggers onPillClick with haptic feedback.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int a = e.getAction();
            if (a == MotionEvent.ACTION_UP && onNameArea(e.getX()) && !pillBounce.isPressed()) {
                MotionEvent cancel = MotionEvent.obtain(e);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                onName.run();
                return true;
            } else if (a == MotionEvent.ACTION_DOWN) {
                boolean onPill = pill() && !downloading && pill.contains(e.getX(), e.getY());
                pillBounce.setPressed(onPill);
                if (onPill) return true;
            } else if (a == MotionEvent.ACTION_MOVE) {
                if (pillBounce.isPressed() && !pill.contains(e.getX(), e.getY())) pillBounce.setPressed(false);
                if (pillBounce.isPressed()) return true;
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                boolean was = pillBounce.isPressed();
                pillBounce.setPressed(false);
                if (was) {
                    if (a == MotionEvent.ACTION_UP) {
                        performHapticFeedback(3);
                        onPillClick();
                    }
                    return true;
                }
            }
            return pillBounce.isPressed() || super.onTouchEvent(e);
        }

        /**
         * The height is fixed at 50dp for the auto row or 64dp for language rows, plus 1px when a
         * divider is drawn at the bottom.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(model == null ? 50 : 64) + (divider ? 1 : 0), MeasureSpec.EXACTLY)
            );
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final boolean rtl = LocaleController.isRTL;
            final int accent = Theme.getColor(Theme.key_featuredStickers_addButton);
            final float cy = model == null ? AndroidUtilities.dp(25) : AndroidUtilities.dp(32);
            final float nameCy = model == null ? AndroidUtilities.dp(25) : AndroidUtilities.dp(21.5f);

            namePaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            sizePaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
            float nameW = fitName();
            // The baseline offset scales with any shrink from fitName: 5.5dp at the full 16dp, for
            // example 4.4dp at 12.8dp.
            float baseline = nameCy + dp(5.5f) * namePaint.getTextSize() / dp(16);
            canvas.drawText(name, rtl ? getWidth() - dp(21) - nameW : dp(21), baseline, namePaint);
            float end = 0;
            if (anchor != null) {
                if (arrowDrawable == null) arrowDrawable = getContext().getResources().getDrawable(R.drawable.arrow_more).mutate();
                arrowDrawable.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText), PorterDuff.Mode.MULTIPLY));
                // The dropdown arrow is centred 11dp past the end of the name, on the leading side
                // in RTL.
                float ax = rtl ? getWidth() - dp(21) - nameW - dp(11) : dp(21) + nameW + dp(11);
                int as = dp(16);
                arrowDrawable.setBounds(Math.round(ax - as / 2f), Math.round(nameCy - as / 2f), Math.round(ax - as / 2f) + as, Math.round(nameCy - as / 2f) + as);
                arrowDrawable.draw(canvas);
                end = nameW + dp(18);
            }
            // The subtitle's trailing edge leaves 130dp for the pill, or 64dp for the checkbox.
            float subRoom = dp(pill() ? 130 : 64);
            subText.setTextColor(sizePaint.getColor());
            subText.setBounds(rtl ? subRoom : dp(21), dp(43) - dp(12), rtl ? getWidth() - dp(21) : getWidth() - subRoom, dp(43) + dp(12));
            subText.draw(canvas);

            // pill / check / progress ring morph
            float done = downloadedT.set(!pill());
            // All four values ease toward their targets each frame: done as the pill is replaced
            // by the check, busy as the label becomes a spinner, progress for the ring, and ok for
            // the tick.
            float busy = downloadingT.set(busy());
            float p = progressT.set(progress);
            float ok = successT.set(successAt != 0);
            // The checkbox fades in exactly as the pill fades and shrinks out.
            check.setAlpha(done);

            if (done < 1) {
                float textW = pillTextPaint.measureText(label);
                float h = dp(30);
                // As busy goes from 0 to 1, the width eases from label width plus 28dp down to
                // 30dp, turning the pill into a circle.
                float w = AndroidUtilities.lerp(dp(28) + textW, h, busy);
                float right = rtl ? dp(17) + w : getWidth() - dp(17);
                pill.set(right - w, cy - h / 2, right, cy + h / 2);
                float a = 1f - done * done; // fades out before they merge
                // The pill scales to nothing as done approaches 1, multiplied by the press bounce.
                float sc = (1f - done) * pillBounce.getScale(.08f);
                canvas.save();
                canvas.scale(sc, sc, pill.centerX(), pill.centerY());
                pillPaint.setColor(Theme.multAlpha(accent, a));
                canvas.drawRoundRect(pill, h / 2, h / 2, pillPaint);
                int onAccent = Theme.getColor(Theme.key_featuredStickers_buttonText);
                canvas.save();
                pillClip.rewind();
                pillClip.addRoundRect(pill, h / 2, h / 2, Path.Direction.CW);
                // Clipping to the rounded pill keeps the sliding label and spinner inside it.
                canvas.clipPath(pillClip);
                float shift = dp(16);
                // The label slides up 16dp, squashes vertically by up to 40% and fades out as busy
                // rises.
                if (busy < 1) {
                    pillTextPaint.setColor(Theme.multAlpha(onAccent, a * (1f - busy)));
                    canvas.save();
                    canvas.translate(0, -busy * shift);
                    canvas.scale(1f, 1f - .4f * busy, pill.centerX(), pill.centerY());
                    canvas.drawText(label, pill.centerX() - textW / 2, pill.centerY() + dp(5), pillTextPaint);
                    canvas.restore();
                }
                if (busy > 0) {
                    long now = SystemClock.uptimeMillis();
                    // Advances 0.36° per ms, one turn per second. spinLast 0 means the first frame
                    // does not jump.
                    if (spinLast != 0) spinAngle = (spinAngle + (now - spinLast) * .36f) % 360f;
                    spinLast = now;
                    float r = dp(8);
                    // The spinner rises from 16dp below the centre as the label leaves.
                    float scy = pill.centerY() + (1f - busy) * shift;
                    arc.set(pill.centerX() - r, scy - r, pill.centerX() + r, scy + r);
                    // The ring fades out and shrinks toward half size as the success tick draws
                    // in.
                    if (ok < 1) {
                        canvas.save();
                        float ss = 1f - ok * .5f; // shrink-in / collapse-out
                        canvas.scale(ss, ss, arc.centerX(), arc.centerY());
                        ringPaint.setColor(Theme.multAlpha(onAccent, a * busy * (1f - ok)));
                        // arc sweep clamped between 10% and 90%
                        canvas.drawArc(arc, spinAngle - 90, Math.max(.1f, Math.min(.9f, p)) * 360f, false, ringPaint);
                        canvas.restore();
                    }
                    // The tick is stroked progressively: a PathMeasure segment of length
                    // proportional to ok is drawn, so it draws in from the left end.
                    if (ok > 0) {
                        float cx = pill.centerX(), ccy = pill.centerY();
                        checkPath.rewind();
                        checkPath.moveTo(cx - dp(5.5f), ccy + dp(0.5f));
                        checkPath.lineTo(cx - dp(1.75f), ccy + dp(4.25f));
                        checkPath.lineTo(cx + dp(5.75f), ccy - dp(3.75f));
                        checkMeasure.setPath(checkPath, false);
                        checkPart.rewind();
                        checkMeasure.getSegment(0, checkMeasure.getLength() * ok, checkPart, true);
                        checkPaint.setStyle(Paint.Style.STROKE);
                        checkPaint.setStrokeWidth(AndroidUtilities.dpf2(2.33f));
                        checkPaint.setStrokeCap(Paint.Cap.ROUND);
                        checkPaint.setStrokeJoin(Paint.Join.ROUND);
                        checkPaint.setColor(Theme.multAlpha(onAccent, a));
                        canvas.drawPath(checkPart, checkPaint);
                    }
                }
                // The two restores undo the clip save and then the scale save.
                canvas.restore();
                canvas.restore();
                // Keeps redrawing while anything is animating or spinning. Once the pill is gone,
                // spinLast resets so the next spin starts fresh.
                if (busy > 0 || done > 0 || ok > 0) invalidate();
            } else spinLast = 0;

            // The 1px divider is inset 21dp on the leading side only, matching the text margin.
            if (divider) {
                canvas.drawLine(rtl ? 0 : dp(21), getHeight() - 1, rtl ? getWidth() - dp(21) : getWidth(), getHeight() - 1, Theme.dividerPaint);
            }
        }
    }
}
