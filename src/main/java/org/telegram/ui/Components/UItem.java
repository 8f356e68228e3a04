package org.telegram.ui.Components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * One row of a UniversalAdapter list: its view type, id, texts and state. The built-in types are
 * made with the as* helpers; a cell class of its own registers a UItemFactory and its items are
 * made with ofFactory.
 */
public class UItem {

    public int viewType;
    public int id;
    public CharSequence text;
    public CharSequence subtext;
    public boolean checked;
    public boolean red;
    public boolean hideDivider;
    /** Height in px for spaces and custom views (0: the view's own height). */
    public int intValue;
    /** Columns of a grid the item takes (0: the whole row). */
    public int spanCount;
    public long longValue;
    public Object object;
    public Object object2;
    public View view;
    /** Called with the row's view after the adapter binds it. */
    public Utilities.Callback<View> bind;

    public UItem(int viewType) {
        this.viewType = viewType;
    }

    public static UItem asCustom(View view) {
        return asCustom(0, view);
    }

    public static UItem asCustom(int id, View view) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CUSTOM);
        item.id = id;
        item.view = view;
        return item;
    }

    public static UItem asCustom(View view, int heightDp) {
        UItem item = asCustom(0, view);
        item.intValue = org.telegram.messenger.AndroidUtilities.dp(heightDp);
        return item;
    }

    public static UItem asShadow(CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_SHADOW);
        item.text = text;
        return item;
    }

    public static UItem asHeader(CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_HEADER);
        item.text = text;
        return item;
    }

    public static UItem asCheck(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_CHECK);
        item.id = id;
        item.text = text;
        return item;
    }

    public static UItem asButton(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_BUTTON);
        item.id = id;
        item.text = text;
        return item;
    }

    public static UItem asRadio(int id, CharSequence text) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_RADIO);
        item.id = id;
        item.text = text;
        return item;
    }

    public static UItem asSpace(int height) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_SPACE);
        item.intValue = height;
        return item;
    }

    /** A loading placeholder row (a grey avatar and two lines) shown while rows load. */
    public static UItem asFlicker(int id, int type) {
        UItem item = new UItem(UniversalAdapter.VIEW_TYPE_FLICKER);
        item.id = id;
        item.intValue = type;
        return item;
    }

    public static UItem ofFactory(Class<? extends UItemFactory<?>> factoryClass) {
        UItemFactory<?> factory = UItemFactory.get(factoryClass);
        return new UItem(factory.viewType);
    }

    /** A user row (ProfileSearchCell) with the user's name and @username. */
    public static UItem asProfileCell(org.telegram.tgnet.TLRPC.User user) {
        UItem item = ofFactory(org.telegram.ui.Cells.ProfileSearchCell.Factory.class);
        item.object = user;
        return item;
    }

    public UItem setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public UItem setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        return this;
    }

    public UItem red() {
        red = true;
        return this;
    }

    public boolean itemEquals(UItem b) {
        UItemFactory<?> factory = UItemFactory.byViewType(viewType);
        if (factory != null) {
            return viewType == b.viewType && factory.equals(this, b);
        }
        return viewType == b.viewType && id == b.id && (id != 0 || view == b.view && TextUtils.equals(text, b.text));
    }

    public boolean contentsEquals(UItem b) {
        UItemFactory<?> factory = UItemFactory.byViewType(viewType);
        if (factory != null) {
            return factory.contentsEquals(this, b);
        }
        return checked == b.checked && red == b.red && intValue == b.intValue && view == b.view && hideDivider == b.hideDivider
            && TextUtils.equals(text, b.text) && TextUtils.equals(subtext, b.subtext) && Objects.equals(object, b.object);
    }

    /**
     * Makes and binds the views of one item type of its own. Each factory registers itself once
     * (setup, from its static initialiser) and gets a view type of its own.
     */
    public static abstract class UItemFactory<V extends View> {

        private static final HashMap<Class<?>, UItemFactory<?>> byClass = new HashMap<>();
        private static final ArrayList<UItemFactory<?>> byType = new ArrayList<>();
        private static final int FIRST_VIEW_TYPE = 1000;

        private int viewType;

        public static void setup(UItemFactory<?> factory) {
            if (byClass.containsKey(factory.getClass())) {
                return;
            }
            factory.viewType = FIRST_VIEW_TYPE + byType.size();
            byType.add(factory);
            byClass.put(factory.getClass(), factory);
        }

        static UItemFactory<?> get(Class<?> factoryClass) {
            UItemFactory<?> factory = byClass.get(factoryClass);
            if (factory == null) {
                try {
                    // Loading the class runs its static initialiser, which calls setup.
                    Class.forName(factoryClass.getName(), true, factoryClass.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                factory = byClass.get(factoryClass);
            }
            if (factory == null) {
                throw new IllegalStateException(factoryClass.getName() + " did not call setup");
            }
            return factory;
        }

        static UItemFactory<?> byViewType(int viewType) {
            int index = viewType - FIRST_VIEW_TYPE;
            return index >= 0 && index < byType.size() ? byType.get(index) : null;
        }

        public abstract V createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider);

        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
        }

        public boolean equals(UItem a, UItem b) {
            return a.id == b.id;
        }

        public boolean contentsEquals(UItem a, UItem b) {
            return a.id == b.id && Objects.equals(a.object, b.object) && a.hideDivider == b.hideDivider;
        }

        public boolean isClickable() {
            return true;
        }
    }
}
