/*
 * Works in one of two modes, chosen by whether the constructor gets a phrase. With a phrase, the
 * word cells are filled from a private copy and disabled, and there is no passcode row or button.
 * Without one, the cells are editable: a cell holding several words spreads them onward, and Next
 * steps to the following cell and then to the passcode field. fillItems lays the cells out as list
 * rows, followed in import mode by the passcode field and Import. onClick hands the lowercased
 * words and the passcode to GramWallet, then closes the screen on success or shows an error
 * bulletin.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.LocaleController.getString;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

import java.util.ArrayList;

/**
 * The wallet's secret phrase in 24 word cells: shown (the unlocked phrase) or typed in to import
 * it to this device with a passcode that locks it. Typing several words into one cell spreads
 * them over the cells from there on, as a paste does.
 */
public class WalletImportFragment extends UniversalFragment {

    /**
     * Item id of the Import button; onClick ignores any other item.
     */
    private static final int BUTTON_IMPORT = 1;

    private final GramWallet.SecretPhrase phrase;
    private final WalletWordCell[] cells = new WalletWordCell[WalletEngine2.MNEMONIC_WORDS];
    private EditText passcodeView;
    /**
     * Set while an import is pending and cleared in its callback, so further taps on Import are
     * ignored until the result arrives.
     */
    private boolean importing;

    /** Imports a phrase. */
    public WalletImportFragment() {
        this(null);
    }

    /** Shows the unlocked phrase (a copy of it, closed with the screen). */
    public WalletImportFragment(GramWallet.SecretPhrase phrase) {
        // The fragment owns this copy and closes it in onFragmentDestroy; the phrase passed in
        // stays the caller's to manage.
        this.phrase = phrase == null ? null : phrase.copy();
    }

    @Override
    public View createView(Context context) {
        // fillItems reads both cells and passcodeView, so they are built here first.
        String[] words = phrase == null ? null : phrase.getWords();
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new WalletWordCell(context, i, phrase == null, getResourceProvider());
            if (words != null) {
                cells[i].setText(words[i]);
                // Display mode: the word is shown read-only and none of the editing listeners
                // below are attached.
                cells[i].setEnabled(false);
            } else {
                final int index = i;
                cells[i].setOnTextChangedListener(() -> spread(index));
                cells[i].setOnPasteListener(() -> spread(index));
                // Next on the last cell (index 23 of 24) moves on to the passcode field, which is
                // built after this loop and so exists by the time the listener fires.
                cells[i].setOnNextListener(() -> {
                    if (index + 1 < cells.length) {
                        cells[index + 1].requestFieldFocus();
                    } else {
                        passcodeView.requestFocus();
                    }
                });
            }
        }
        passcodeView = new EditText(context);
        passcodeView.setHint(getString(R.string.WalletPasscode));
        passcodeView.setContentDescription(getString(R.string.WalletPasscode));
        passcodeView.setSingleLine(true);
        passcodeView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passcodeView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
        passcodeView.setPadding(dp(21), dp(12), dp(21), dp(12));
        return super.createView(context);
    }

    /** Moves the words after the first one typed into a cell on to the following cells. */
    private void spread(int index) {
        // Does nothing unless the cell's text holds a space, so a single word being typed is left
        // alone; if setText re-fires this listener, the rewritten cell holds one word and this
        // returns at once.
        String text = cells[index].getWord();
        if (!text.contains(" ")) {
            return;
        }
        // Trimming keeps leading or trailing spaces from producing an empty word; the first word
        // replaces this cell's text, the rest fill the next cells, and words past the last cell
        // are dropped, e.g. 'a b c' typed at index 22 of 24 writes 'a' and 'b' and discards 'c'.
        String[] words = text.trim().split("\\s+");
        for (int i = 0; i < words.length && index + i < cells.length; i++) {
            // Locale.ROOT keeps lowercasing independent of the device language, so 'I' never
            // becomes a dotless 'ı' under a Turkish locale.
            cells[index + i].setText(words[i].toLowerCase(java.util.Locale.ROOT));
        }
        // the passcode, below the cells, takes the focus once its row and Import are on the screen
        listView.scrollToPosition(cells.length + 3);
        // Posted so the focus request runs later on the UI thread, after the scroll request.
        passcodeView.post(passcodeView::requestFocus);
    }

    @Override
    public void onFragmentDestroy() {
        // Only a phrase shown by this screen was copied in the constructor; import mode has
        // nothing to close.
        if (phrase != null) {
            phrase.close();
        }
        super.onFragmentDestroy();
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.WalletSecretPhrase);
    }

    @Override
    protected void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asShadow(getString(phrase == null ? R.string.WalletImportInfo : R.string.WalletSecretPhraseInfo)));
        for (WalletWordCell cell : cells) {
            // Each cell is wrapped in a padded FrameLayout only once and the wrapper is reused
            // when fillItems runs again, since adding a view that already has a parent to another
            // parent throws.
            if (!(cell.getParent() instanceof android.widget.FrameLayout)) {
                android.widget.FrameLayout frame = new android.widget.FrameLayout(cell.getContext());
                frame.setPadding(dp(16), dp(4), dp(16), dp(4));
                frame.addView(cell);
            }
            // The wrapper, not the cell itself, is the list row.
            items.add(UItem.asCustom((View) cell.getParent()));
        }
        if (phrase == null) {
            items.add(UItem.asShadow(null));
            items.add(UItem.asCustom(passcodeView));
            items.add(UItem.asButton(BUTTON_IMPORT, getString(R.string.WalletImport)));
        }
    }

    @Override
    protected void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id != BUTTON_IMPORT || importing) {
            return;
        }
        // Every cell is read, empty ones included; checking the words is left to
        // importSecretPhrase, whose error code picks the message below.
        String[] words = new String[cells.length];
        for (int i = 0; i < cells.length; i++) {
            words[i] = cells[i].getWord().toLowerCase(java.util.Locale.ROOT);
        }
        importing = true;
        GramWallet.getInstance(currentAccount).importSecretPhrase(words, passcodeView.getText().toString(), error -> {
            // Cleared for either outcome, so after an error Import can be tapped again.
            importing = false;
            if (error == null) {
                finishFragment();
            } else {
                // WALLET_PHRASE_MISMATCH and PASSCODE_EMPTY get their own messages; any other
                // error code shows the generic invalid-phrase text.
                BulletinFactory.of(this).createSimpleBulletin(R.raw.error, getString(
                    "WALLET_PHRASE_MISMATCH".equals(error) ? R.string.WalletPhraseMismatch :
                    "PASSCODE_EMPTY".equals(error) ? R.string.WalletPasscodeEmpty : R.string.WalletPhraseInvalid)).show();
            }
        });
    }

    @Override
    protected boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    /** The address split into two equal lines (the first one longer for an odd length). */
    public static CharSequence formatAddressTwoLines(String address) {
        if (address == null) {
            return "";
        }
        // Rounding half up puts the extra character on the first line: 48 characters split 24/24,
        // 47 split 24/23, and an empty address gives just the line break.
        int half = (address.length() + 1) / 2;
        return address.substring(0, half) + "\n" + address.substring(half);
    }
}
