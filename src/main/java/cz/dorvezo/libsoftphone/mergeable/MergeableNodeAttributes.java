package cz.dorvezo.libsoftphone.mergeable;

import androidx.annotation.NonNull;

/**
 * Tells who set the values merged into a mergeable node, so that the node can tell the user's
 * edits from provisioned values.
 */
public class MergeableNodeAttributes {
	private static final MergeableNodeAttributes GUI = new MergeableNodeAttributes("gui");

	@NonNull
	public final String origin;

	private MergeableNodeAttributes(@NonNull String origin) {
		this.origin = origin;
	}

	/** Values the user set in the GUI. */
	@NonNull
	public static MergeableNodeAttributes gui() {
		return GUI;
	}
}
