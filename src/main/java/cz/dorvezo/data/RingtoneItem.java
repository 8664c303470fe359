/*
 * Holds either a content Uri or a tone name as a plain Object; callers must check the type
 * getResource returns before using it.
 */
package cz.dorvezo.data;

import androidx.annotation.NonNull;

/**
 * A ring or text tone: a content {@link android.net.Uri} of a custom tone, or the name of a
 * built-in one ("default", "silent" or a raw resource name).
 */
public class RingtoneItem {

	@NonNull
	private final Object mResource;

	public RingtoneItem(@NonNull Object resource) {
		mResource = resource;
	}

	/** @return the tone's Uri, or its name. */
	@NonNull
	public Object getResource() {
		return mResource;
	}
}
