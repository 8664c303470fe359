/*
 * Runs the first-start wizard as a pager of WizardFragment pages that cannot be swiped. onCreate
 * builds the list of pages that still need display, and the Next button asks the current page's
 * onAgree before moving on. Permission and dialer results either advance the wizard or open a
 * ClarificationDialog. The mFragments list is both the wizard's order and the adapter's data, so
 * pages are removed through the adapter to keep both in step. Dropped pages are recorded as
 * completed in private settings, and finishing stores PERMISSION_CONST so that later launches can
 * skip straight to HomeActivity.
 */
package cz.dorvezo.softphone.wizard;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.Permissions;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.Tab;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.ContactUtil;
import cz.dorvezo.util.GsmCallUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WelcomeWizardActivity extends Activity implements ViewPager.OnPageChangeListener, ClarificationDialog.Listener
{
	public static final int PERMISSION_CONST = 20180926;
	/**
	 * Request codes handed to the permission pages and recognised by onRequestPermissionsResult;
	 * any other code goes to the superclass.
	 */
	public static final int REQUEST_CODE_PHONE = 1;
	public static final int REQUEST_CODE_CONTACTS = 2;
	public static final int REQUEST_CODE_MICROPHONE = 3;
	public static final int REQUEST_CODE_LOCATION = 4;

	private static final Log LOG = new Log(WelcomeWizardActivity.class);
	private static final String STATE_POSITION = "position";

	private cz.dorvezo.softphone.widget.ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;
	private Button mButtonNext;

	private MicrophonePermissionFragment mMicrophoneFragment;
	private PhonePermissionFragment mPhoneFragment;
	private ContactsPermissionFragment mContactsFragment;
	private LocationPermissionFragment mLocationPermissionFragment;
	private DialerPermissionFragment mDialerFragment;
	private CallIntegrationFragment mCallIntegrationFragment;
	private IgnoreBatteryOptimizationFragment mIgnoreBatteryOptimizationFragment;
	private EulaFragmentBase mEulaFragment;
	private ArrayList<WizardFragment> mFragments = new ArrayList<>();
	private ClarificationDialog mClarificationDialog;

	/**
	 * mIsStateSaved is true between onPause and onResumeFragments; the three fields after it hold
	 * a clarification dialog deferred during that window.
	 */
	boolean mIsStateSaved = false;
	boolean mIsShowDialogPending = false;
	boolean mIsProhibited = false;
	int mRequestCode;

	/**
	 * Index of the selected page; it stays -1 until onCreate sets it, so the first onPageSelected
	 * has nothing to deselect.
	 */
	private int mCurrentPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With an account, a finished wizard and no missing manifest permission, nothing is shown
		// and the user goes straight home.
		if (Instance.Registration.getAccountCount() > 0 && isWizardDone() && !checkPermissions())
		{
			finishWizard(); // no new permissions needed
			return;
		}

		setContentView(R.layout.wizard_activity);

		mViewPager = findViewById(R.id.pager);
		mViewPager.setSwipingEnabled(false);

		mButtonNext = findViewById(R.id.next);
		mButtonNext.setOnClickListener(v -> onNextPressed());

		initFragments();
		// Every page may already be completed or unwanted, leaving nothing to show.
		if (mFragments.isEmpty())
		{
			finishWizard();
			return;
		}
		if (savedInstanceState == null)
		{
			mCurrentPosition = 0;
		}
		else
		{
			mCurrentPosition = savedInstanceState.getInt(STATE_POSITION, 0);
			// A restored index outside the rebuilt list falls back to the first page, e.g. 4 when
			// only 3 pages remain.
			if (mCurrentPosition < 0 || mCurrentPosition >= mFragments.size())
			{
				mCurrentPosition = 0;
			}
		}

		mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		// The pager's own saved state is switched off; the position comes back through
		// STATE_POSITION instead.
		mViewPager.setSaveEnabled(false);
		mViewPager.addOnPageChangeListener(this);
		mViewPager.getAdapter().notifyDataSetChanged();
		// Retains every page rather than destroying the ones far from the current item.
		mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
		mViewPager.setCurrentItem(mCurrentPosition);
		// Called by hand because setCurrentItem does not report an item that is already current,
		// so the first page would otherwise get no onSelected call and no button text.
		onPageSelected(mCurrentPosition);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A page can stop wanting display while the app is paused, e.g. after a permission is
		// granted in system settings.
		refreshFragmentsList();
		if (mFragments.size() == 0)
		{
			finishWizard();
		}
	}

	private void initFragments()
	{
		// Pages are added in a fixed order and only while shouldBeShown holds; fragment objects
		// from an earlier call are reused.
		mFragments.clear();
		if (!GuiContext.instance().eulaAgreed.get())
		{
			mEulaFragment = SoftphoneGuiContext.instance().createEulaFragment();
			if (mEulaFragment != null)
			{
				addFragment(mEulaFragment);
			}
			else
			{
				// Without a EULA page, the agreement is treated as given.
				GuiContext.instance().eulaAgreed.set(true);
				GuiContext.instance().eulaProcessed();
			}
		}
		{
			if (mMicrophoneFragment == null)
				mMicrophoneFragment = new MicrophonePermissionFragment();

			addFragment(mMicrophoneFragment);
		}
		{
			if (mPhoneFragment == null)
				mPhoneFragment = new PhonePermissionFragment();

			addFragment(mPhoneFragment);
		}
		{
			if (mContactsFragment == null)
				mContactsFragment = new ContactsPermissionFragment();

			addFragment(mContactsFragment);
		}
		if (LocationPermissionFragment.checkLocationPolicy())
		{
			if (mLocationPermissionFragment == null)
				mLocationPermissionFragment = new LocationPermissionFragment();

			addFragment(mLocationPermissionFragment);
		}
		if (SoftphoneGuiContext.instance().askToBecomeDefaultDialer.get())
		{
			if (mDialerFragment == null)
				mDialerFragment = new DialerPermissionFragment();

			addFragment(mDialerFragment);
		}
		if (SoftphoneGuiContext.instance().callIntegrationInWizard.get() && TelecomUtil.isCallingAccountListScreenAvailable())
		{
			if (mCallIntegrationFragment == null)
				mCallIntegrationFragment = new CallIntegrationFragment();

			addFragment(mCallIntegrationFragment);
		}
		{
			if (mIgnoreBatteryOptimizationFragment == null)
				mIgnoreBatteryOptimizationFragment = new IgnoreBatteryOptimizationFragment();

			if (mIgnoreBatteryOptimizationFragment.shouldBeShown())
				addFragment(mIgnoreBatteryOptimizationFragment);
		}
	}

	private void refreshFragmentsList()
	{
		boolean changed = false;

		//work from end to start - this is important with removing fragments from PagerAdapter
		for (int i = mFragments.size() - 1; i >= 0; --i)
		{
			WizardFragment fragment = mFragments.get(i);
			// Removing index i shifts only the later entries, which were already checked.
			if (!fragment.shouldBeShown())
			{
				// The dropped page is stored as completed, so it stays out of later runs.
				saveCompletedFragment(fragment);
				mPagerAdapter.removeFragment(fragment);
				changed = true;
			}
		}

		if (changed)
		{
			mPagerAdapter.notifyDataSetChanged();
			// An open clarification dialog may belong to a page that is now gone, so it is
			// dismissed.
			if (mClarificationDialog != null)
			{
				mClarificationDialog.dismiss();
			}
		}
	}

	private void addFragment(@NonNull WizardFragment fragment)
	{
		if (fragment.shouldBeShown())
		{
			mFragments.add(fragment);
		}
	}

	private void finishWizard()
	{
		// isWizardDone compares against this value on later launches.
		SoftphoneGuiContext.instance().wizardDone.set(PERMISSION_CONST);

		setResult(RESULT_OK);
		{
			// Marks every remaining page completed, so shouldBeShown hides them next time.
			saveCompletedFragments();
		}
		// CLEAR_TOP reuses a HomeActivity already in the task instead of stacking another one.
		startActivity(
				new Intent(this, HomeActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
		);
		finish();
	}

	private void saveCompletedFragment(WizardFragment fragment)
	{
		if (fragment == null)
		{
			return;
		}
		// Writes "true" under the page's hive ID, which shouldBeShown reads back.
		Instance.Settings.setPrivateValue(WizardFragment.HIVE_WIZARD_FRAGMENT, fragment.getHiveID(), Boolean.toString(true));
	}

	private void saveCompletedFragments()
	{
		for (WizardFragment fragment : mFragments)
		{
			if (fragment == null)
			{
				continue;
			}
			Instance.Settings.setPrivateValue(WizardFragment.HIVE_WIZARD_FRAGMENT, fragment.getHiveID(), Boolean.toString(true));
		}
	}

	@Override
	public void onBackPressed()
	{
		// On the first page nothing happens, because the superclass is not called.
		if (mViewPager.getCurrentItem() > 0)
		{
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
		}
	}

	private void onNextPressed()
	{
		// A false result keeps the current page; the permission or activity result handlers later
		// decide whether to advance.
		if (mFragments.get(mViewPager.getCurrentItem()).onAgree())
		{
			next();
		}
	}

	public void next()
	{
		// The last index finishes the wizard, e.g. item 2 of 3 pages; any earlier index moves one
		// page on.
		if (mViewPager.getCurrentItem() >= mFragments.size() - 1)
		{
			finishWizard();
		}
		else
		{
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		if ((code == REQUEST_CODE_PHONE || code == REQUEST_CODE_CONTACTS || code == REQUEST_CODE_MICROPHONE || code == REQUEST_CODE_LOCATION)
				&& permissions.length > 0)
		{
			List<String> permissionsInManifest = Permission.getManifestPermissions();
			boolean allGranted = true;
			// After the loop this holds the first denied manifest permission, or the last one
			// checked if none was denied.
			String permission = permissions[0];
			for (int i = 0; i < grantResults.length && i < permissions.length; ++i)
			{
				int result = grantResults[i];
				permission = permissions[i];

				// Permissions not declared in the manifest cannot be granted, so they are ignored.
				if (permissionsInManifest.contains(permission) && result != PackageManager.PERMISSION_GRANTED)
				{
					allGranted = false;
					break;
				}
			}
			if (allGranted)
			{
				if (code == REQUEST_CODE_CONTACTS)
				{
					Instance.Contacts.sync(ContactSource.ADDRESS_BOOK);
				}
				// The wizard leaves the page only once its shouldBeShown turns false; otherwise
				// the page stays for another tap.
				if (!mFragments.get(mCurrentPosition).shouldBeShown())
				{
					next();
				}
			}
			else
			{
				// On API 23 and later, a denial with no rationale means the user chose not to be
				// asked again, so the dialog is told the request is prohibited.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permission))
				{
					showClarificationDialog(true, code); //prohibited
				}
				else
				{
					showClarificationDialog(false, code);
				}

			}
		}
		else
		{
			super.onRequestPermissionsResult(code, permissions, grantResults);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case GsmCallUtil.REQUEST_DEFAULT_DIALER:
				// Read before branching, because a refused request still leaves the page wanting
				// display.
				boolean asked = mDialerFragment.shouldBeShown();
				if (resultCode == RESULT_OK)
				{
					next();
				}
				else if (asked)
				{
					showClarificationDialog(false, requestCode);
				}
				else
				{
					next();
				}
				break;
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_POSITION, mCurrentPosition);
	}

	@Override
	public void onPageSelected(int position)
	{
		// The range check skips deselection on the first call, while the index is -1, and when the
		// old index lies past a shrunken list.
		if (mCurrentPosition >= 0 && mCurrentPosition < mFragments.size())
		{
			mFragments.get(mCurrentPosition).onDeselected();
		}
		mButtonNext.setText(mFragments.get(position).getNextButtonText());
		mFragments.get(position).onSelected();
		mCurrentPosition = position;
	}

	@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override public void onPageScrollStateChanged(int state) {}

	public class PagerAdapter extends FragmentStatePagerAdapter
	{
		public PagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@NonNull
		@Override
		public Fragment getItem(int position)
		{
			// Goes through the RTL mapping, so the logical order still reads from start to end.
			return mFragments.get(getRtlPosition(position));
		}

		@Override
		public int getItemPosition(@NonNull Object object)
		{
			int idx = mFragments.indexOf(object);
			// POSITION_NONE lets the adapter drop pages that were removed from mFragments.
			return idx < 0 ? POSITION_NONE : idx;
		}

		@Override
		public int getCount()
		{
			return mFragments.size();
		}

		@NonNull
		public Tab getTab(int position)
		{
			Tab result = Tab.forPosition(position);
			// Defensive programming: never return null
			if (result == null)
			{
				// Unknown positions throw rather than return null, with the page count in the
				// message.
				throw new IndexOutOfBoundsException(
						String.format(Locale.ROOT, "Wrong tab #%d of %d", position, mFragments.size()));
			}
			return result;
		}

		public void removeFragment(@NonNull WizardFragment fragment)
		{
			mFragments.remove(fragment);
			notifyDataSetChanged();
		}

		public void addFragment(@NonNull WizardFragment fragment)
		{
			addFragment(mFragments.size(), fragment);
		}

		public void addFragment(int pos, @NonNull WizardFragment fragment)
		{
			// A page already present is not added twice, but the adapter is notified either way.
			if (!mFragments.contains(fragment))
			{
				mFragments.add(pos, fragment);
			}
			notifyDataSetChanged();
		}

		/**
		 * Map position to iterate order to preserve LTR ordering of fragments without an extra check in {@link #getItem(int)}.
		 *
		 * @param pos logical position
		 * @return iterate order of fragment
		 */
		private int getRtlPosition(int pos)
		{
			if (ViewUtil.API.isRtl(getContentView()))
			{
				// Mirrors the index, e.g. with 4 pages position 0 maps to page 3.
				return mFragments.size() - 1 - pos;
			}
			else
			{
				return pos;
			}
		}
	}

	public void showClarificationDialog(boolean prohibited, int requestCode)
	{
		// Showing a DialogFragment after the state is saved can throw, so the request is stored
		// and replayed in onResumeFragments; only the latest request is kept.
		if (mIsStateSaved)
		{
			// This is to handle the previous permission request's
			// dialog popping up multiple times on restoration.
			// It should be enough to have it displayed after the
			// restore once.
			mIsShowDialogPending = true;
			mIsProhibited = prohibited;
			mRequestCode = requestCode;
		}
		else
		{
			ClarificationDialog
					.newInstance(prohibited, requestCode)
					.show(getSupportFragmentManager(), "clarification");
		}
	}

	@Override
	public void onResumeFragments()
	{
		super.onResumeFragments();
		// Fragment transactions are allowed again from here on.
		mIsStateSaved = false;

		if (mIsShowDialogPending)
		{
			mIsShowDialogPending = false;
			showClarificationDialog(mIsProhibited, mRequestCode);
		}
	}

	@Override
	public void onPause()
	{

		super.onPause();
		mIsStateSaved = true;
	}

	@Override
	public void onClarificationContinue()
	{

		// Continuing moves past the unresolved page.
		next();
	}

	@Override
	public void onClarificationRetry()
	{
	}

	@Override
	public void onClarificationSettings()
	{
		Util.showAppSettings();
	}

	@Override
	public void setClarificationDialog(ClarificationDialog dialog)
	{
		// Kept so that refreshFragmentsList can dismiss it.
		mClarificationDialog = dialog;
	}

	/**
	 * Returns true when some required permission declared in the manifest is not granted; contacts
	 * count only when the address book is enabled.
	 */
	public static boolean checkPermissions()
	{
		List<String> permissionsInManifest = Permission.getManifestPermissions();

		ArrayList<String> permissions = new ArrayList<>();
		permissions.addAll(Arrays.asList(Permissions.MICROPHONE.getPermissionStrings()));
		permissions.addAll(Arrays.asList(Permissions.PHONE.getPermissionStrings()));
		if (ContactUtil.isAddressBookEnabled())
		{
			permissions.addAll(Arrays.asList(Permissions.CONTACT.getPermissionStrings()));

		}

		for (String permission : permissions)
		{
			if (permissionsInManifest.contains(permission)
					&& ContextCompat.checkSelfPermission(AndroidUtil.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED)
			{
				return true;
			}
		}
		return false;
	}

	public static boolean isWizardDone()
	{
		// A missing or smaller stored value means the wizard still has to run.
		return SoftphoneGuiContext.instance().wizardDone.get() >= PERMISSION_CONST;
	}
}
