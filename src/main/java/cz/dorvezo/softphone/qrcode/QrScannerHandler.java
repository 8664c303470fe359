/*
 * Connects a code source to one listener per context. The codes arrive as a package-restricted
 * broadcast. registerQrScannerReceiver wraps the listener in a receiver, registers it on that
 * context and keeps it in a map, so unRegisterQrScannerReceiver can find it. Each register should
 * be paired with an unregister on the same context, because the map holds the context until then.
 */
package cz.dorvezo.softphone.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Delivers scanned QR codes to a listener: the scanner broadcasts {@link #ACTION_QR_CODES}
 * with the codes in {@link #EXTRA_QR_CODES}, and a receiver registered per context passes them on.
 */
public class QrScannerHandler {

    static final String ACTION_QR_CODES = "cz.dorvezo.softphone.qrcode.QR_CODES";
    static final String EXTRA_QR_CODES = "qrCodes";

    public interface OnQrCodeListener {
        void onQrCodes(@Nullable List<String> qrCodes);
    }

    private static final QrScannerHandler sInstance = new QrScannerHandler();
    private final Map<Context, BroadcastReceiver> mReceivers = new HashMap<>();

    public static QrScannerHandler getInstance() {
        return sInstance;
    }

    public void registerQrScannerReceiver(Context context, OnQrCodeListener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The list is null when the broadcast carries no such extra, so the listener must
                // accept null.
                listener.onQrCodes(intent.getStringArrayListExtra(EXTRA_QR_CODES));
            }
        };
        // Registering again for the same context replaces the earlier receiver and unregisters it
        // first, so a context never has two.
        BroadcastReceiver old = mReceivers.put(context, receiver);
        if (old != null) context.unregisterReceiver(old);
        context.registerReceiver(receiver, new IntentFilter(ACTION_QR_CODES));
    }

    /**
     * @throws IllegalArgumentException when no receiver is registered for the context
     */
    public void unRegisterQrScannerReceiver(Context context) {
        BroadcastReceiver receiver = mReceivers.remove(context);
        if (receiver == null) throw new IllegalArgumentException("Receiver not registered");
        context.unregisterReceiver(receiver);
    }
}
