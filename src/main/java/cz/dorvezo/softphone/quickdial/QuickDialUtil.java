/*
 * Gives code outside the package one entry point for seeding the quick dial storage held by the
 * GUI context from the provisioning; the storage skips the work when it already has a list.
 */
package cz.dorvezo.softphone.quickdial;

import cz.dorvezo.softphone.content.SoftphoneGuiContext;

public final class QuickDialUtil {

    private QuickDialUtil() {
    }

    /**
     * Moves the provisioned quick dials into the action button storage. Called once the context
     * exists.
     */
    public static void migrate() {
        SoftphoneGuiContext.instance().getActionButtonStorage().migrate();
    }
}
