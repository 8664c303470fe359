/*
 * Holds a button's title and command, fixed at construction.
 */
package cz.dorvezo.softphone.actionbutton;

import androidx.annotation.NonNull;

/**
 * One in-call action button: a title and the command run on the selected call when it is clicked.
 */
public class ActionButtonItem {
    private final String mDisplayName;
    private final String mUri;

    public ActionButtonItem(@NonNull String displayName, @NonNull String uri) {
        mDisplayName = displayName;
        mUri = uri;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getUri() {
        return mUri;
    }
}
