/*
 * Lists contact sources that belong to the GUI, currently only SMART_CONTACT with the key
 * "smart_contacts". from and toString convert between a constant and its key, so the two
 * round-trip. getLabel gives the display title, preferring the default account's
 * smartContactsTitle when it is set and not empty.
 */
package cz.dorvezo.softphone.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

public enum GuiContactSource {
    SMART_CONTACT("smart_contacts");

    @NonNull
    public final String value;

    GuiContactSource(@NonNull String value) {
        this.value = value;
    }

    @Nullable
    public static GuiContactSource from(@Nullable String value) {
        // A null or unmatched key gives null; matching is exact and case-sensitive.
        if (value == null) {
            return null;
        }
        for (GuiContactSource source : GuiContactSource.values()) {
            if (source.value.equals(value)) {
                return source;
            }
        }
        return null;
    }


    @NonNull
    @Override
    public String toString() {
        return value;
    }

    @NonNull
    public String getLabel() {
        // With the single constant handled here, the trailing null is never reached.
        switch (this) {
            case SMART_CONTACT:
                return getSmartContactsTitle();
        }
        return null;
    }

    @NonNull
    private String getSmartContactsTitle() {
        String title = AndroidUtil.getString(R.string.contact_source_smart);
        AccountXml defaultAccount = Instance.Registration.getDefaultAccount();
        if (defaultAccount != null) {
            String givenName = defaultAccount.getString("smartContactsTitle");
            if (!TextUtils.isEmpty(givenName)) {
                title = givenName;
            }
        }
        return title;
    }
}
