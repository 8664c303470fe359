// Stand-in for the camera QR code scanner, which cannot be had here (see the class comment).
package cz.dorvezo.softphone.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cz.dorvezo.app.Activity;

import java.util.ArrayList;

/**
 * STAND-IN for the camera QR scanner: no device camera or decoder is available here, so this
 * plain screen takes the code's text in a field instead. "OK" hands the text on exactly as a
 * scan would: broadcast to QrScannerHandler's receivers, then the screen closes.
 */
public class QRCodeActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText code = new EditText(this);
        code.setHint("QR code");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        // The text is trimmed first, so a field holding only spaces counts as empty.
        ok.setOnClickListener(v -> onScanned(code.getText().toString().trim()));
        layout.addView(code);
        layout.addView(ok);
        setContentView(layout);
    }

    private void onScanned(String text) {
        // Empty input is ignored, and the screen stays open for another try.
        if (TextUtils.isEmpty(text)) return;
        ArrayList<String> codes = new ArrayList<>();
        // The extra is a list, here always holding the single entered code.
        codes.add(text);
        // setPackage restricts the broadcast to this application's receivers, such as those
        // registered through QrScannerHandler.
        sendBroadcast(new Intent(QrScannerHandler.ACTION_QR_CODES)
                .setPackage(getPackageName())
                .putStringArrayListExtra(QrScannerHandler.EXTRA_QR_CODES, codes));
        // RESULT_OK tells the starting activity the input succeeded; the codes themselves travel
        // only by the broadcast.
        setResult(RESULT_OK);
        finish();
    }
}
