package cz.dorvezo.softphone.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AndroidUrlCommandProcessor {

    private String processUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        String uriString = uri.toString();
        String cmd = uriString.substring(scheme.length());
        // Drops the ':' that follows the scheme.
        cmd = cmd.substring(1);

        if (cmd.startsWith("//")) {
            cmd = cmd.replaceFirst("//", "");
        }

        if (TextUtils.isEmpty(cmd)) {
            return null;
        }
        return decodeUrl(cmd);
    }

    /**
     * Returns null only if decoding throws; callers treat null like an empty command.
     */
    private String decodeUrl(String url) {
        String decoded = null;
        try {
            decoded = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // UTF-8 is always supported; a malformed escape gives null
        }
        return decoded;
    }

    private boolean processCommand(String command) {
        if (command.startsWith("_cmd=")) {
            return processCommand(command.replaceFirst("_cmd=", ""));
        }
        if (command.startsWith("app://")) {
            return processCommand(command.replaceFirst("app://", ""));
        }

        Tab tab = Tab.getTabByTag(command);
        if (tab == null) {
            return SoftphoneGuiContext.instance().handleUrlCommand(command);
        }
        // NEW_TASK because the application context is not an activity.
        Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("cz.dorvezo.softphone.TAB_ID", command);
        intent.setAction("cz.dorvezo.softphone.SHOW_TAB");
        AndroidUtil.getContext().startActivity(intent);
        return true;
    }

    /**
     * Process a command url in the form app://cmd or _cmd=cmd. A command matching a tab tag
     * opens that {@link cz.dorvezo.softphone.app.Tab}, any other command is passed to
     * {@link SoftphoneGuiContext#handleUrlCommand}.
     *
     * @param command to process
     * @return {@code true}, if the command has been recognized, {@code false} otherwise.
     */
    public boolean processCommandUrl(String command) {
        if (TextUtils.isEmpty(command)) {
            return false;
        }
        return processCommandUri(Uri.parse(command));
    }

    public boolean processCommandUri(Uri uri) {
        String command = processUri(uri);
        if (TextUtils.isEmpty(command)) {
            return false;
        }

        return processCommand(command);
    }

}
