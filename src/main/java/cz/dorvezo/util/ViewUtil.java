/*
 * Puts the application's default font on texts in two ways. setFont sets the typeface directly on
 * a TextView, used for snackbar and dialog children found by known ids. withFont wraps text in a
 * FontSpan, used where a CharSequence is set, such as menu titles. The font is fetched from
 * Application.instance() on every call, so it must be available before any of these run.
 */
package cz.dorvezo.util;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.app.Application;

/**
 * Applies the application's font to views, dialogs and menus.
 */
public class ViewUtil {

	/** Menu and layout direction helpers. */
	public static final class API {

		/**
		 * Sets the application font on the menu item titles.
		 * @param subMenus also on the items of sub menus.
		 */
		public static void applyFontToMenu(@NonNull Menu menu, boolean subMenus) {
			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				// Items without a title are left without one; each call wraps the current title in
				// a new span.
				if (item.getTitle() != null) item.setTitle(withFont(item.getTitle()));
				// Sub menus are handled only when asked, and then recursively at every depth.
				if (subMenus && item.hasSubMenu()) applyFontToMenu(item.getSubMenu(), true);
			}
		}

		/** @return true if the view is laid out right to left. */
		public static boolean isRtl(@Nullable View view) {
			// A null view counts as left to right.
			return view != null && view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		}
	}

	public static void applyFontToSnackbar(@NonNull Snackbar snackbar) {
		// The text and the action are found by the Material library's ids; setFont ignores a
		// missing view.
		setFont(snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text));
		setFont(snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action));
	}

	/** Sets the application font on the title, message and buttons when the dialog shows. */
	public static void setDialogShowListener(@NonNull AlertDialog dialog) {
		// The fonts are set when the dialog shows, once its title, message and buttons exist; this
		// replaces any show listener set earlier on the dialog.
		dialog.setOnShowListener(d -> {
			setFont(dialog.findViewById(androidx.appcompat.R.id.alertTitle));
			setFont(dialog.findViewById(android.R.id.message));
			setFont(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
			setFont(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
			setFont(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
		});
	}

	private static void setFont(@Nullable View view) {
		// The instanceof check also skips a null view, such as a dialog without a neutral button.
		if (view instanceof TextView) ((TextView) view).setTypeface(Application.instance().getDefaultFont());
	}

	/** @return the text with the application font. */
	@NonNull
	static SpannableString withFont(@NonNull CharSequence text) {
		SpannableString result = new SpannableString(text);
		// The span covers the whole text; with SPAN_EXCLUSIVE_EXCLUSIVE, text added later at
		// either end is not covered.
		result.setSpan(new FontSpan(Application.instance().getDefaultFont()), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return result;
	}

	/** A span drawing its text in a typeface. */
	private static class FontSpan extends MetricAffectingSpan {
		private final Typeface mTypeface;

		/**
		 * As a MetricAffectingSpan it sets the typeface both when text is measured and when it is
		 * drawn, so line breaks are worked out with the font that is painted.
		 */
		FontSpan(Typeface typeface) {
			mTypeface = typeface;
		}

		@Override
		public void updateMeasureState(@NonNull TextPaint paint) {
			paint.setTypeface(mTypeface);
		}

		@Override
		public void updateDrawState(TextPaint paint) {
			paint.setTypeface(mTypeface);
		}
	}
}
