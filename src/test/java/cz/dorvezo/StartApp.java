/*
 * Opens the launcher entry under Robolectric and saves a picture of the first screen that stays
 * open. Starting from the launcher alias, the loop resolves each component to its activity class,
 * builds and sets it up, and follows the next started intent as long as the shown activity
 * finishes at once. The decor view of the last activity is then drawn into a bitmap and written as
 * a PNG.
 */
package cz.dorvezo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: does the host's part (Robolectric stands in for Android here). The
 * application is created from the manifest; the launcher alias is opened as the launcher would,
 * and the activity it leads to is printed and drawn to target/start.png.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), "cz.dorvezo.softphone.LauncherAlias"));
		Activity shown = null;
		while (intent != null) {
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
			// For an alias, targetActivity names the real class; for a plain activity it is null,
			// and the activity's own name is used.
			String target = info.targetActivity != null ? info.targetActivity : info.name;
			// setup runs create, start, post-create, resume and visible, so a forwarding activity
			// has already finished when this returns.
			shown = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup().get();
			// An activity that finishes at once hands over to the one it started.
			intent = shown.isFinishing() ? shadowOf(shown).getNextStartedActivity() : null;
		}
		System.out.println("Shown: " + shown.getClass().getName());

		View root = shown.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and the native graphics mode lets draw
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
