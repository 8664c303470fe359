/*
 * Robolectric tests for the dial action editor. Each test loads provisioning with two dial actions
 * and opens the editor, either on a stored index or on a new action. It edits the rewriting rule
 * by driving the rules screen and passing that screen's result back to the editor. Finally it
 * presses done and checks storage, or checks the toast and that the editor stays open. The rules
 * are always edited before done, because done checks the rules first, then the title, then the
 * save.
 */
package cz.dorvezo.forms;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cz.dorvezo.TestApp;
import cz.dorvezo.forms.activity.EditDialActionActivity;
import cz.dorvezo.forms.activity.NumberRewritingActivity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionItem;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditDialActionTest {

	/**
	 * Index 0 is "International" with rule 00 to +, and index 1 is "Office" with rule 9 to empty;
	 * the first test checks that index 1 survives an edit of index 0.
	 */
	private static final String PROVISIONING = "<provisioning><account><id>a1</id><title>Office</title></account><dialActions>"
			+ "<dialAction><id>d1</id><displayName>International</displayName><rewriting><rule><prefix>00</prefix><replacement>+</replacement></rule></rewriting></dialAction>"
			+ "<dialAction><id>d2</id><displayName>Office</displayName><rewriting><rule><prefix>9</prefix><replacement></replacement></rule></rewriting></dialAction>"
			+ "</dialActions></provisioning>";

	/**
	 * A null index leaves the extra out, so the editor starts a new action with an empty title. A
	 * number opens the stored action at that index.
	 */
	private static EditDialActionActivity open(Integer index) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditDialActionActivity.class);
		if (index != null) intent.putExtra(EditDialActionActivity.EXTRA_DIAL_ACTION_INDEX, index);
		return Robolectric.buildActivity(EditDialActionActivity.class, intent).setup().get();
	}

	/** Opens the rules from the screen, lets the row edit run, and hands its result back. */
	private static void editRules(EditDialActionActivity screen, String prefix, String replacement) {
		screen.findViewById(R.id.number_rewriting).performClick();
		// The click must start NumberRewritingActivity for a result. Its intent is reused to build
		// that screen, so the screen gets the editor's extras.
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(NumberRewritingActivity.class.getName(), started.intent.getComponent().getClassName());
		NumberRewritingActivity rules = Robolectric.buildActivity(NumberRewritingActivity.class, started.intent).setup().get();
		LinearLayout rows = (LinearLayout) ((ScrollView) rules.getContentView()).getChildAt(0);
		// The next line reads child 0 as a row, so this relies on the added row going in before
		// the button.
		if (rows.getChildCount() == 1) rows.getChildAt(0).performClick(); // only the add button: add a row
		// When a rule already exists, its first row is overwritten: child 0 is the prefix and
		// child 1 is the replacement.
		LinearLayout row = (LinearLayout) rows.getChildAt(0);
		((EditText) row.getChildAt(0)).setText(prefix);
		((EditText) row.getChildAt(1)).setText(replacement);
		shadowOf(rules).clickMenuItem(R.id.action_done);
		assertEquals(Activity.RESULT_OK, shadowOf(rules).getResultCode());
		// Two separately built activities are not linked, so the rules screen's result intent is
		// delivered to the editor by hand.
		shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(rules).getResultIntent());
	}

	/**
	 * Renders the first rule as "prefix>replacement", for example "0>+420". It needs at least one
	 * rule, or get(0) throws.
	 */
	private static String rule(DialActionItem item) {
		return item.getRewritingXml().getChildren().get(0).getChildValue("prefix") + ">"
				+ item.getRewritingXml().getChildren().get(0).getChildValue("replacement");
	}

	@Test
	public void editsAStoredDialActionInPlace() throws Exception {
		TestApp.start(PROVISIONING);
		EditDialActionActivity screen = open(0);
		TextView title = screen.findViewById(R.id.title);
		assertEquals("International", title.getText().toString());

		editRules(screen, "0", "+420");
		title.setText("Local");
		shadowOf(screen).clickMenuItem(R.id.action_done);

		assertTrue(screen.isFinishing());
		DialActionItem saved = Instance.Storage.DialAction.getActionItem(0);
		assertEquals("Local", saved.getDisplayName());
		// A single rule shows that the edited row replaced 00 to + rather than being added beside
		// it.
		assertEquals(1, saved.getRewritingXml().getChildren().size());
		assertEquals("0>+420", rule(saved));
		assertEquals("Office", Instance.Storage.DialAction.getActionItem(1).getDisplayName());
	}

	@Test
	public void doneRefusesNoRulesThenNoTitleThenAFailedSave() throws Exception {
		TestApp.start(PROVISIONING);
		EditDialActionActivity screen = open(null);
		assertEquals("", ((TextView) screen.findViewById(R.id.title)).getText().toString());

		((TextView) screen.findViewById(R.id.title)).setText("Named");
		// The title is set but there are no rules, so the rules toast must come first.
		shadowOf(screen).clickMenuItem(R.id.action_done);
		assertEquals(screen.getString(R.string.add_rewriting_rule), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		editRules(screen, "+", "00");
		((TextView) screen.findViewById(R.id.title)).setText("");
		shadowOf(screen).clickMenuItem(R.id.action_done);
		assertEquals(screen.getString(R.string.dial_action_custom_title_missing), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());

		// The storage can't be written: its folder is taken by a file.
		File folder = new File(screen.getApplicationInfo().dataDir, "shared_prefs");
		File[] files = folder.listFiles();
		// File.delete does not remove a directory that still holds files, so the files go first.
		for (int i = 0; files != null && i < files.length; i++) files[i].delete();
		folder.delete();
		assertTrue(folder.createNewFile());
		((TextView) screen.findViewById(R.id.title)).setText("Named");
		shadowOf(screen).clickMenuItem(R.id.action_done);
		assertEquals(screen.getString(R.string.dial_action_custom_save_error), ShadowToast.getTextOfLatestToast());
		// The editor stays open after each of the three refusals.
		assertFalse(screen.isFinishing());
	}
}
