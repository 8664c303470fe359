/*
 * A widget whose children, built from the definition's items, are stacked vertically. Collecting
 * listeners, building the view, load, validate, save and refresh are all passed on to the children
 * in their order.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.storage.PreferencesStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Widgets shown one below the other; the definition's "items" array holds theirs.
 */
public class WidgetList extends Widget {

	@NonNull
	private final List<Widget> mChildren = new ArrayList<>();

	public WidgetList(@NonNull Json.Dict definition) {
		super(definition);
		// Each entry becomes a plain Widget, in definition order.
		for (Json.Dict child : definition.getDicts("items"))
			mChildren.add(new Widget(child));
	}

	@NonNull
	public List<Widget> getChildren() {
		return mChildren;
	}

	@Override
	public void collectListeners(@NonNull Set<Item.BindingListener> out) {
		super.collectListeners(out);
		for (Widget child : mChildren) child.collectListeners(out);
	}

	@NonNull
	@Override
	protected View createView(@NonNull Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Each child's getView builds and caches that child's view and attaches its condition.
		for (Widget child : mChildren) layout.addView(child.getView(context));
		return layout;
	}

	@Override
	public void load(@NonNull PreferencesStorage storage) {
		// Does not call the inherited load: the list's own view is a LinearLayout, so the switch
		// handling there would do nothing.
		for (Widget child : mChildren) child.load(storage);
	}

	@Override
	public boolean validate(@NonNull PreferencesStorage storage) {
		boolean valid = true;
		// The &= lets every child be validated even after one has failed; an empty list is valid.
		for (Widget child : mChildren) valid &= child.validate(storage);
		return valid;
	}

	@Override
	public void save(@NonNull PreferencesStorage storage) {
		for (Widget child : mChildren) child.save(storage);
	}

	@Override
	public void refreshWidget() {
		// The list's own condition is updated before its children are refreshed.
		super.refreshWidget();
		for (Widget child : mChildren) child.refreshWidget();
	}
}
