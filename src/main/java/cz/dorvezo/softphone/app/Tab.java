/*
 * Lists the home screen's tabs in the order of values(). forPosition maps a pager index to a tab,
 * and getTabByTag maps a command string to one.
 */
package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import cz.dorvezo.gui.softphone.R;

/**
 * The tabs of the {@link HomeActivity}, in their order. The tag names a tab in app://tag commands.
 */
public enum Tab {
    DIALER("dialer", R.string.tab_dialer),
    HISTORY("history", R.string.tab_history),
    CONTACTS("contacts", R.string.tab_contacts),
    MESSAGES("messages", R.string.tab_messages);

    @NonNull
    public final String tag;
    @StringRes
    public final int title;

    Tab(@NonNull String tag, @StringRes int title) {
        this.tag = tag;
        this.title = title;
    }

    @Nullable
    public static Tab getTabByTag(String tag) {
        // A linear scan. A null or unknown tag falls through to null, because tab.tag.equals(null)
        // is false.
        for (Tab tab : values())
            if (tab.tag.equals(tag))
                return tab;
        return null;
    }

    @Nullable
    public static Tab forPosition(int position) {
        // Position 2 gives CONTACTS, while -1 or 4 gives null.
        return position >= 0 && position < values().length ? values()[position] : null;
    }
}
