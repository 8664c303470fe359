/*
 * Builds and drives one form element from its JSON definition: a text, a switch bound to a
 * preference key, or a permission row. The view is created on the first getView and cached.
 * Creating it also attaches the condition through a ViewConditioner and runs refreshWidget. load,
 * validate and save act only on switches that have a key, moving the value between the switch and
 * a PreferencesStorage. They test mView's type, so before the view exists they do nothing, and
 * validate returns true.
 */
package cz.dorvezo.forms.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;
import cz.dorvezo.forms.ViewConditioner;
import cz.dorvezo.forms.condition.Condition;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;

import java.util.Set;

/**
 * A visible item of a form. The definition's "type" selects the kind:
 * <ul>
 * <li>{@code {"type": "text", "text": "..."}}: a text;</li>
 * <li>{@code {"type": "switch", "key": "name", "text": "..."}}: a switch bound to a Boolean
 * preference key;</li>
 * <li>{@code {"type": "permission", "text": "...", "permissions": ["android.permission.X", ...]}}:
 * shows whether the permissions are granted and asks for them when tapped;</li>
 * </ul>
 * Any widget may have a "condition" (see {@link Condition}) that shows or hides it. A text
 * starting with "@" is a theme string.
 */
public class Widget extends Item {

	@Nullable
	private final Condition mCondition;
	@Nullable
	private View mView;

	public Widget(@NonNull Json.Dict definition) {
		super(definition);
		// A missing or unknown condition gives null, and the widget then has no condition to
		// listen to.
		mCondition = Condition.create(definition.getDict("condition"));
	}

	/** Adds the binding listeners of this widget and its children. */
	public void collectListeners(@NonNull Set<Item.BindingListener> out) {
		// A plain widget has no children, so only its own condition is added; WidgetList overrides
		// this to walk its children too.
		if (mCondition != null) out.add(mCondition);
	}

	/** @return the view of this widget, made on first use. */
	@NonNull
	View getView(@NonNull Context context) {
		if (mView == null) {
			// The view must exist before addListener, because the listener is called at once with
			// the current value.
			mView = createView(context);
			if (mCondition != null) mCondition.addListener(new ViewConditioner(mView));
			// Updates the condition and, for a permission row, sets the mark from the current
			// permission state.
			refreshWidget();
		}
		return mView;
	}

	@NonNull
	protected View createView(@NonNull Context context) {
		// Any type other than switch or permission, including a missing one, gives a text view.
		String type = mDefinition.getString("type");
		View view;
		if ("switch".equals(type)) {
			view = new SwitchCompat(context);
		} else if ("permission".equals(type)) {
			PermissionView permission = new PermissionView(context, null);
			// The permission list is read from the definition at each tap, and each callback of
			// the request refreshes the widget so the mark follows the result.
			permission.setOnPermissionRequested(p -> Permission.fromStrings(mDefinition.getStrings("permissions"))
					.request((name, status) -> refreshWidget()));
			view = permission;
		} else {
			view = new TextView(context);
		}
		((TextView) view).setText(text(mDefinition.getString("text")));
		int padding = Units.dp(16);
		// Vertical padding is half the horizontal: 16 dp at the sides, 8 dp above and below.
		view.setPadding(padding, padding / 2, padding, padding / 2);
		return view;
	}

	@NonNull
	private static String text(@Nullable String text) {
		if (text == null) return "";
		// A text starting with @ is looked up in the theme; when the theme returns null, the
		// literal text is shown.
		String themed = text.startsWith("@") ? Theme.getString(text) : null;
		return themed != null ? themed : text;
	}

	@Nullable
	private String key() {
		return mDefinition.getString("key");
	}

	/** Shows the stored value. */
	public void load(@NonNull PreferencesStorage storage) {
		if (mView instanceof SwitchCompat && key() != null)
			((SwitchCompat) mView).setChecked(Types.toBool(storage.get(key()), false));
	}

	/** @return false if the shown value cannot be stored: the storage has no such key. */
	public boolean validate(@NonNull PreferencesStorage storage) {
		// Anything but a keyed switch passes; a keyed switch fails when storage.get returns null,
		// as it does for a name that matches no preference key.
		return !(mView instanceof SwitchCompat) || key() == null || storage.get(key()) != null;
	}

	/** Stores the shown value. */
	public void save(@NonNull PreferencesStorage storage) {
		if (mView instanceof SwitchCompat && key() != null)
			storage.set(key(), ((SwitchCompat) mView).isChecked());
	}

	/** Shows the current state again, such as after a permission has changed. */
	public void refreshWidget() {
		// Evaluates the condition again and tells its listeners, then redraws the permission mark.
		if (mCondition != null) mCondition.update();
		if (mView instanceof PermissionView)
			((PermissionView) mView).adjustForPermissionState(
					AndroidUtil.checkPermission(Permission.fromStrings(mDefinition.getStrings("permissions"))));
	}
}
