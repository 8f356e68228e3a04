package org.telegram.ui.Adapters;

/**
 * The search filters (media type, date, chat, reaction) a search field can hold as chips.
 */
public class FiltersView {

    /** One filter chip: its title, and for a reaction filter the reaction it stands for. */
    public static class MediaFilterData {

        public CharSequence title;
        /** The user may remove the filter (its chip takes taps). */
        public boolean removable = true;
        /** The reaction's emoticon, for a reaction filter; null otherwise. */
        public String reaction;

        public MediaFilterData(CharSequence title) {
            this.title = title;
        }
    }
}
