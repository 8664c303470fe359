/*
 * Tints a menu's icons and titles with the control colour the action bar would use. It builds a
 * private copy of the current theme, lays the action bar theme over it, resolves
 * colorControlNormal from the result and then spans or tints each item.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Colours views after the current theme.
 */
public class Styler {

	/** Tints the icons and titles of the menu items with the control colour of the action bar's theme. */
	public static void setMenuItemColor(@NonNull Menu menu) {
		Context context = AndroidUtil.getContext();
		// The copy keeps the action bar overlay from changing the activity's own theme.
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		TypedValue value = new TypedValue();
		// With actionBarTheme laid over the copy, colorControlNormal resolves as it would inside
		// the action bar; without that attribute the plain theme is used.
		if (theme.resolveAttribute(androidx.appcompat.R.attr.actionBarTheme, value, true) && value.resourceId != 0)
			theme.applyStyle(value.resourceId, true);
		// If the colour attribute does not resolve, the menu is left unchanged.
		if (!theme.resolveAttribute(androidx.appcompat.R.attr.colorControlNormal, value, true))
			return;
		// The attribute either names a colour resource, often a state list whose default colour is
		// taken, or holds the colour value directly in data.
		int color = value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, theme).getDefaultColor() : value.data;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			Drawable icon = item.getIcon();
			if (icon != null) {
				// mutate gives this item its own drawable state, so the tint does not spread to
				// other users of the same drawable resource.
				icon = icon.mutate();
				icon.setTint(color);
				item.setIcon(icon);
			}
			if (item.getTitle() != null) {
				SpannableString title = new SpannableString(item.getTitle());
				// The span covers the whole title; the existing title text is kept and only
				// coloured.
				title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				item.setTitle(title);
			}
		}
	}
}
