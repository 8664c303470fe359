/*
 * Edits one dial action, a display name plus a set of number rewriting rules. Started with the
 * index of a stored action it edits a copy of it, otherwise a new item. The rules are edited in
 * NumberRewritingActivity, whose result replaces mNumberRewriter; the Done action checks the
 * input, merges it into the item and saves it, keeping the screen open on any failure.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputEditText;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.util.Styler;
import cz.dorvezo.util.ViewUtil;

public class EditDialActionActivity extends Activity
{
	public static final String EXTRA_DIAL_ACTION_INDEX = "DIAL_ACTION_INDEX";

	private TextInputEditText mTitleTextView;
	private TextView mNumberReWritingView;

	/**
	 * Replaced as a whole whenever the rule editor returns new rules.
	 */
	private NRewriting mNumberRewriter = null;


	private DialActionItem mItem;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dial_action_edit);

		mTitleTextView = findViewById(R.id.title);
		mNumberReWritingView = findViewById(R.id.number_rewriting);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Request code 1003 starts the rule editor with the current rules.
		mNumberReWritingView.setOnClickListener(v->startActivityForResult(createIntent(), 1003));

		// The default -1 means no stored action is being edited, so a new item is created.
		int index = getIntent().getIntExtra(EXTRA_DIAL_ACTION_INDEX, -1);
		if(index == -1)
		{
			mItem = new DialActionItem(MergeableNodeAttributes.gui());
		}
		else
		{
			// A clone, so the stored action is unchanged until saveAndClose saves it.
			mItem = Instance.Storage.DialAction.getActionItem(index).clone();
			mTitleTextView.setText(mItem.getDisplayName());
		}
		// The rules are parsed from the item's own XML, empty for a new item.
		mNumberRewriter = new NRewriting(mItem.getRewritingXml());
	}
	@MainThread
	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}
		if(item.getItemId() == R.id.action_done)
		{
			saveAndClose();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void saveAndClose()
	{
		// Rules are checked before the title, so an item with neither reports the missing rule
		// first.
		if(mNumberRewriter.getRuleCount() == 0)
		{
			AndroidUtil.toast(true, R.string.add_rewriting_rule);
			return;
		}
		if(TextUtils.isEmpty(mTitleTextView.getText()))
		{
			AndroidUtil.toast(true, R.string.dial_action_custom_title_missing);
			return;
		}
		// The values are merged with GUI attributes; nothing is stored until saveActionItem below.
		mItem.mergeValue("displayName", mTitleTextView.getText().toString(), MergeableNodeAttributes.gui());
		mItem.mergeValue(mNumberRewriter.getRules(), MergeableNodeAttributes.gui());

		// On failure the screen stays open and the input is kept.
		if(!Instance.Storage.DialAction.saveActionItem(mItem))
		{
			AndroidUtil.toast(true, R.string.dial_action_custom_save_error);
			return;
		}

		finish();
	}

	@MainThread
	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu)
	{
		// The account menu supplies the Done action handled in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.account_menu, menu);

		Styler.setMenuItemColor(menu);
		ViewUtil.API.applyFontToMenu(menu, false);

		return super.onCreateOptionsMenu(menu);
	}

	private Intent createIntent()
	{
		Intent intent = new Intent(this, NumberRewritingActivity.class);
		intent.putExtra("INTENT_EXTRA_REWRITING_TYPE", 3);
		// The current rules go to the editor as text; the label is the resource id turned into a
		// string.
		intent.putExtra("INTENT_EXTRA_REWRITING_DATA", mNumberRewriter.getRules().toString());
		intent.putExtra("LABEL", String.valueOf(R.string.number_rewriting_rules_title));

		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);



		// Cancelling, or returning no data or empty data, leaves the current rules unchanged.
		if (resultCode == RESULT_OK && data != null)
		{
			String extraData = data.getStringExtra("INTENT_EXTRA_REWRITING_DATA");
			if(TextUtils.isEmpty(extraData))
			{
				return;
			}


			mNumberRewriter = new NRewriting(extraData);
		}
	}
}
