/*
 * The top-level form: the same widget list as WidgetList, plus a title and a screen layout.
 * inflate is the only way to build one. bindListeners hands each collected listener the form so it
 * can hook into its items. getView wraps the list's own view, built by WidgetList.createView, in a
 * scroll view under a titled toolbar.
 */
package cz.dorvezo.forms.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.theme.Theme;

import java.util.Set;

/**
 * A form made from a JSON definition {@code {"title": "...", "items": [widget, ...]}} (the
 * widgets are described at {@link Widget}). Its view is a toolbar (id toolbar) over the
 * scrolled widgets (id content). Values are loaded from, validated against and saved to a
 * {@link cz.dorvezo.forms.storage.PreferencesStorage}.
 */
public class Form extends WidgetList {

	private Form(@NonNull Json.Dict definition) {
		super(definition);
	}

	/** @return the form of the definition; no definition gives an empty form. */
	@NonNull
	public static Form inflate(@Nullable Json.Dict definition) {
		// An empty JSON object stands in for a missing definition, so mDefinition is never null.
		return new Form(definition != null ? definition : new Json.Dict(new org.json.JSONObject()));
	}

	/** Binds each listener to this form. */
	public void bindListeners(@NonNull Set<Item.BindingListener> listeners) {
		for (Item.BindingListener listener : listeners) listener.bind(this);
	}

	/** @return a view of the form: the toolbar over the widgets, whose views are made once. */
	@NonNull
	public View getView(@NonNull Activity activity) {
		// The root, toolbar and scroll view are new on each call; the widget views inside come
		// from the cache in Widget.getView.
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		Toolbar toolbar = new Toolbar(activity);
		toolbar.setId(R.id.toolbar);
		String title = mDefinition.getString("title");
		// A title starting with @ is looked up as a theme string; if the theme returns null, the
		// raw title is shown, @ included.
		String themed = title != null && title.startsWith("@") ? Theme.getString(title) : null;
		toolbar.setTitle(themed != null ? themed : title);
		root.addView(toolbar);
		ScrollView content = new ScrollView(activity);
		content.setId(R.id.content);
		content.addView(super.getView(activity));
		// Zero height with weight 1 gives the scroll view all the height left below the toolbar.
		root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return root;
	}
}
