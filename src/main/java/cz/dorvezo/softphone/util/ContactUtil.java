/*
 * Chooses which contact source to show: the stored selection while it is still among the available
 * sources, else the first available one, else null.
 */
package cz.dorvezo.softphone.util;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Util;

public class ContactUtil {

    /**
     * @return null if no contacts
     */
    @Nullable
    public static ContactSource getSelectedSource() {
        // An unknown or no-longer-available stored value falls through to the first source.
        ContactSource selectedSource = ContactSource.from(SoftphoneGuiContext.instance().selectedContactSource.get());
        if (isValidContactSource(selectedSource)) {
            return selectedSource;
        } else {
            ContactSource[] sources = Instance.Contacts.getSources();
            if (sources.length == 0) {
                return null;
            }
            return sources[0];
        }
    }

    public static boolean isValidContactSource(@Nullable ContactSource source) {
        return Util.contains(Instance.Contacts.getSources(), source);
    }

    public static boolean isAddressBookEnabled() {
        return Util.contains(Instance.Contacts.getSources(), ContactSource.ADDRESS_BOOK);
    }

    public static boolean isMultipleContactSources() {
        // Example: one source with smart contacts enabled and two smart entries gives true; one
        // source and no smart entries gives false.
        return Instance.Contacts.getSources().length > 1 || (Instance.Contacts.Smart.isEnabled() && Instance.Contacts.Smart.list().length > 0);
    }
}
