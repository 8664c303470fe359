/*
 * Wraps a request object so callers keep it alive by holding the handle, and can later test by
 * identity whether the handle belongs to a given request.
 */
package cz.dorvezo.ali;

import androidx.annotation.NonNull;

/**
 * Holds a pending request (for example the thread that runs it) for as long as the handle is
 * referenced.
 */
public class Handle {

	@NonNull
	private final Object mRequest;

	public Handle(@NonNull Object request) {
		mRequest = request;
	}

	public boolean holds(@NonNull Object request) {
		return mRequest == request;
	}
}
