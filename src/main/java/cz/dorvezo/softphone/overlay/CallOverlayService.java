/*
 * Builds the overlay view for InCallOverlayService in code, with no layout file: a call icon on an
 * oval background.
 */
package cz.dorvezo.softphone.overlay;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.service.InCallOverlayService;
import cz.dorvezo.util.Units;

/**
 * The in-call overlay: a round call button that leads back to the call screen.
 */
public class CallOverlayService extends InCallOverlayService {

    @Override
    protected View getView() {
        ImageView view = new ImageView(this);
        GradientDrawable background = new GradientDrawable();
        // OVAL follows the view's bounds, so the background is round only when the view is square.
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xFF2E7D32);
        view.setBackground(background);
        view.setImageResource(R.drawable.ic_call_black_24dp);
        int padding = Units.dp(16.0f);
        // The same padding on every side keeps the icon centred inside the oval.
        view.setPadding(padding, padding, padding, padding);
        return view;
    }
}
