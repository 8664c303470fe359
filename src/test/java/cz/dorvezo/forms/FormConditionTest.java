/*
 * These tests check that form widgets with a facebookInitialized condition, plain or with "not":
 * true, are shown or hidden by the Facebook SDK's state. The second widget negates the first, so
 * exactly one is visible. Visibility is not updated on its own: refreshWidget must run after the
 * SDK changes.
 */
package cz.dorvezo.forms;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.facebook.FacebookSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.dorvezo.TestApp;
import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.activity.Activity;
import cz.dorvezo.forms.widget.Form;
import cz.dorvezo.gui.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FormConditionTest {

	/** The only test that initializes the Facebook SDK, whose state outlives a test. */
	@Test
	public void widgetsFollowWhetherFacebookIsInitialized() throws Exception {
		TestApp.start(TestApp.ONE_ACCOUNT);
		Form form = Form.inflate(Json.parse("{\"items\": ["
				+ "{\"type\": \"text\", \"text\": \"Share\", \"condition\": {\"type\": \"facebookInitialized\"}},"
				+ "{\"type\": \"text\", \"text\": \"No sharing\", \"condition\": {\"type\": \"facebookInitialized\", \"not\": true}}]}"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The widgets sit in the first child of the content ScrollView, in the same order as the
		// items.
		ScrollView content = form.getView(activity).findViewById(R.id.content);
		ViewGroup widgets = (ViewGroup) content.getChildAt(0);
		View share = widgets.getChildAt(0), noSharing = widgets.getChildAt(1);

		assertFalse(FacebookSdk.isInitialized());
		assertEquals(View.GONE, share.getVisibility());
		assertEquals(View.VISIBLE, noSharing.getVisibility());

		FacebookSdk.setExecutor(task -> {}); // its background work would reach Facebook's servers
		// sdkInitialize needs an application id set beforehand.
		FacebookSdk.setApplicationId("1234567890");
		FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
		// Without this call, the widgets would keep the visibility computed while the SDK was
		// uninitialized.
		form.refreshWidget();
		assertEquals(View.VISIBLE, share.getVisibility());
		assertEquals(View.GONE, noSharing.getVisibility());
	}
}
