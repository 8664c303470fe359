/*
 * Provides the single instance that marks merged values as the user's GUI edits.
 */
package cz.dorvezo.libsoftphone.mergeable;

import androidx.annotation.NonNull;

/**
 * Tells who set the values merged into a mergeable node. The app merges only the user's edits
 * in the GUI.
 */
public class MergeableNodeAttributes {
	/**
	 * The constructor is private, so gui() always returns this one object.
	 */
	private static final MergeableNodeAttributes GUI = new MergeableNodeAttributes();

	private MergeableNodeAttributes() {
	}

	/** Values the user set in the GUI. */
	@NonNull
	public static MergeableNodeAttributes gui() {
		return GUI;
	}
}
