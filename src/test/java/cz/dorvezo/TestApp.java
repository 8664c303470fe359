package cz.dorvezo;

import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Starts the application under Robolectric the way its screens do. */
public final class TestApp {

	/** One enabled account, "a1". */
	public static final String ONE_ACCOUNT =
			"<provisioning><account><id>a1</id><title>Office</title></account></provisioning>";

	private TestApp() {}

	/**
	 * Writes the provisioning where the application reads it at start (null: none), then
	 * starts the application.
	 */
	public static CloudphoneApplication start(String provisioning) throws IOException {
		File file = new File(Application.Path.data(), "provisioning.xml");
		if (provisioning == null)
			file.delete();
		else
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(provisioning.getBytes(StandardCharsets.UTF_8));
			}
		Application.start();
		ShadowLooper.idleMainLooper();
		return CloudphoneApplication.instance();
	}
}
