package cz.dorvezo.util;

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

	/** Tints the icons and titles of the menu items with the theme's control colour. */
	public static void setMenuItemColor(@NonNull Menu menu) {
		TypedValue value = new TypedValue();
		if (!AndroidUtil.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.colorControlNormal, value, true))
			return;
		int color = value.resourceId != 0 ? AndroidUtil.getContext().getColor(value.resourceId) : value.data;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			Drawable icon = item.getIcon();
			if (icon != null) {
				icon = icon.mutate();
				icon.setTint(color);
				item.setIcon(icon);
			}
			if (item.getTitle() != null) {
				SpannableString title = new SpannableString(item.getTitle());
				title.setSpan(new ForegroundColorSpan(color), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				item.setTitle(title);
			}
		}
	}
}
