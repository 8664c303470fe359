package cz.dorvezo.softphone.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Base class for the Welcome Wizard fragments.
 *
 * It provides the standard layout.
 * Potentially parametrized with a {@link Bundle}.
 */
public abstract class WizardFragment extends Fragment
{
	protected static final String KEY_TITLE = "title";
	protected static final String KEY_TEXT = "text";
	protected static final String KEY_IMAGE = "image";

	/**
	 * Settings namespace that holds one completion flag per page, keyed by getHiveID.
	 */
	protected static final String HIVE_WIZARD_FRAGMENT = "hive_wizard_fragment";
	protected static final String STATE_WAS_SHOWN = "wasShown";

	private boolean mSelected = false;

	public boolean isSelected()
	{
		return mSelected;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle state)
	{
		super.onCreateView(inflater, container, state);

		View view = inflater.inflate(R.layout.wizard_fragment, container, false);

		Bundle bundle = getArguments();
		// Without arguments the inflated layout is left unchanged.
		if (bundle != null)
		{
			((TextView) view.findViewById(R.id.title)).setText(AndroidUtil.getString(bundle.getInt(KEY_TITLE)));
			((TextView) view.findViewById(R.id.text)).setText(bundle.getString(KEY_TEXT));
			((ImageView) view.findViewById(R.id.image)).setImageResource(bundle.getInt(KEY_IMAGE));
		}

		return view;
	}

	/**
	 * Called when user reaches this fragment by any means.
	 * <p>
	 * Note that for the associated {@link WizardFragment#onAgree()} to be
	 * called, the user must tap the Next button - a means outside of this class.
	 */
	@CallSuper
	public void onSelected()
	{
		mSelected = true;
	}

	@CallSuper
	public void onDeselected()
	{
		mSelected = false;
	}

	/**
	 * Determines whether it makes sense to add this {@link WizardFragment} to the {@link WelcomeWizardActivity}.
	 *
	 * @return <code>true</code> if this {@link WizardFragment} should be shown, <code>false</code> otherwise.
	 */
	protected abstract boolean wantsToBeShown();

	public String getNextButtonText()
	{
		return AndroidUtil.getString(R.string.wizard_next);
	}

	/**
	 * Return true to let the activity advance to the next page.
	 */
	protected abstract boolean onAgree();

	/**
	 * Must be unique per page, because completion flags are stored under it.
	 */
	@NonNull
	protected abstract String getHiveID();

	/**
	 * Shown only if the page wants to be and has not been marked completed. Any stored value other
	 * than "true" counts as not completed.
	 */
	protected final boolean shouldBeShown()
	{
		final String hiveValue = Instance.Settings.getPrivateValue(HIVE_WIZARD_FRAGMENT, getHiveID());
		return (hiveValue == null || !Boolean.parseBoolean(hiveValue)) && wantsToBeShown();
	}
}
