/*
 * Builds a screen of editable prefix and replacement rows from the rules it is given, and returns
 * them as rules text when Done is picked. onCreate parses the extra through NRewriting, adds one
 * row per rule element and keeps the root element's name. addRow always inserts above the add
 * button, so the button stays the last child of mRows. getRules relies on that layout: it reads
 * every child but the last as a two-field row and rebuilds the rules under the same root name.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Units;

/**
 * Edits number rewriting rules (see {@link NRewriting}), one row of prefix and replacement per
 * rule. Extras: "INTENT_EXTRA_REWRITING_DATA", the rules as text; "LABEL", the title's string
 * resource id as decimal text. Done returns RESULT_OK with the edited rules in
 * "INTENT_EXTRA_REWRITING_DATA"; empty rows are dropped.
 */
public class NumberRewritingActivity extends Activity
{
	/**
	 * The same key names both the incoming rules and the returned rules, so a caller reads the
	 * result under the name it sent.
	 */
	private static final String EXTRA_DATA = "INTENT_EXTRA_REWRITING_DATA";

	private LinearLayout mRows;
	/** The name of the rules element, kept as it came. */
	private String mRootName;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String label = getIntent().getStringExtra("LABEL");
		// Only a non-empty, all-digit label is parsed as a resource id; any other label keeps the
		// default title.
		if (label != null && TextUtils.isDigitsOnly(label) && !label.isEmpty())
			setTitle(Integer.parseInt(label));
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mRows = new LinearLayout(this);
		mRows.setOrientation(LinearLayout.VERTICAL);
		int padding = Units.dp(16);
		mRows.setPadding(padding, padding, padding, padding);
		Button add = new Button(this);
		add.setText(R.string.number_rewriting_add);
		add.setOnClickListener(v -> addRow(null, null));
		mRows.addView(add);

		String data = getIntent().getStringExtra(EXTRA_DATA);
		// A missing extra is parsed as empty text, so NRewriting never receives null.
		Xml rules = new NRewriting(data != null ? data : "").getRules();
		// The name is kept so that getRules writes the edited rules back under the same element
		// name it read.
		mRootName = rules.getName();
		// Only children named rule become rows; other children are neither shown nor written back
		// by getRules.
		for (Xml rule : rules.getChildren())
			if ("rule".equals(rule.getName()))
				addRow(rule.getChildValue("prefix"), rule.getChildValue("replacement"));

		ScrollView scroll = new ScrollView(this);
		scroll.addView(mRows);
		setContentView(scroll);
	}

	/** Adds a row above the add button. */
	private void addRow(@Nullable String prefix, @Nullable String replacement)
	{
		LinearLayout row = new LinearLayout(this);
		// Zero width with weight 1 splits the row evenly between the two fields.
		row.addView(field(R.string.number_rewriting_prefix, prefix), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.addView(field(R.string.number_rewriting_replacement, replacement), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// Index childCount - 1 is just above the add button, which was added first and so stays
		// last; when only the button is present, the row goes to index 0.
		mRows.addView(row, mRows.getChildCount() - 1);
	}

	private EditText field(int hint, @Nullable String text)
	{
		EditText field = new EditText(this);
		field.setHint(hint);
		field.setSingleLine();
		field.setText(text);
		return field;
	}

	@Override
	public boolean onCreateOptionsMenu(@NonNull Menu menu)
	{
		// The menu supplies the action_done item handled below.
		getMenuInflater().inflate(R.menu.account_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		if (item.getItemId() == R.id.action_done)
		{
			// The rules are turned into text with toString, the same text form the caller passes
			// in.
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_DATA, getRules().toString()));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** @return the rules of the rows that are not empty. */
	@NonNull
	private Xml getRules()
	{
		Xml rules = new Xml(mRootName);
		// Stops before the last child, the add button; every other child is a row whose children 0
		// and 1 are the prefix and replacement fields.
		for (int i = 0; i < mRows.getChildCount() - 1; i++)
		{
			LinearLayout row = (LinearLayout) mRows.getChildAt(i);
			String prefix = ((EditText) row.getChildAt(0)).getText().toString().trim();
			String replacement = ((EditText) row.getChildAt(1)).getText().toString().trim();
			// A row is kept when either field is non-empty after trimming, so a prefix with a
			// blank replacement survives, while a row holding only spaces is dropped.
			if (!prefix.isEmpty() || !replacement.isEmpty())
				rules.addChild(new Xml("rule")).setChildValue("prefix", prefix).setChildValue("replacement", replacement);
		}
		return rules;
	}
}
