/*
 * Keeps a dial action as one XML element and edits it in place. A new item gets a random UUID as
 * its id. clone and the rules merge take deep copies by turning the XML into text and parsing it
 * back, so later edits to one tree do not reach the other.
 */
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A dial action: a titled set of number rewriting rules, kept as the element
 * {@code <dialAction><id/><displayName/><rewriting>rule...</rewriting></dialAction>}.
 */
public class DialActionItem implements Cloneable {
	@NonNull
	private Xml mXml;

	public DialActionItem(@NonNull MergeableNodeAttributes attributes) {
		mXml = new Xml("dialAction");
		// Only the id is set, so the display name is empty and the rewriting rules are null until
		// they are merged in.
		mXml.setChildValue("id", UUID.randomUUID().toString());
	}

	/** Wraps a stored or provisioned {@code <dialAction>} element. */
	public DialActionItem(@NonNull Xml xml) {
		mXml = xml;
	}

	@NonNull
	public Xml getXml() {
		return mXml;
	}

	@NonNull
	@Override
	public DialActionItem clone() {
		try {
			DialActionItem copy = (DialActionItem) super.clone();
			// super.clone copies only the field reference, so the XML is replaced with a parsed
			// copy to keep the clone independent.
			copy.mXml = copy(mXml);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@NonNull
	public String getDisplayName() {
		String name = mXml.getChildValue("displayName");
		return name == null ? "" : name;
	}

	/** @return the rewriting rules ({@code <rewriting>} with one child per rule), or null when the item has none yet. */
	@Nullable
	public Xml getRewritingXml() {
		return mXml.getChild("rewriting");
	}

	public void mergeValue(@NonNull String key, @NonNull String value, @NonNull MergeableNodeAttributes attributes) {
		mXml.setChildValue(key, value);
	}

	public void mergeValue(@NonNull Xml rules, @NonNull MergeableNodeAttributes attributes) {
		Xml old = mXml.getChild("rewriting");
		// The old rewriting element is removed first, so repeated merges leave a single one.
		if (old != null) mXml.getChildren().remove(old);
		Xml rewriting = mXml.addChild(new Xml("rewriting"));
		// The rules are copied before their children are moved in, so the caller's element stays
		// unchanged.
		for (Xml rule : copy(rules).getChildren()) rewriting.addChild(rule);
	}

	@NonNull
	private static Xml copy(@NonNull Xml xml) {
		Xml copy = Xml.parse(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
		// A failed parse throws instead of handing back a missing copy.
		if (copy == null) throw new IllegalStateException("Unreadable XML");
		return copy;
	}
}
