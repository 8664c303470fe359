/*
 * Wraps a rules element, built from a parsed tree or from its serialized XML text, and counts its
 * rule children. Both constructors fall back to an empty rewriting element, so the rules are never
 * null.
 */
package cz.dorvezo.data.nrewrite;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Number rewriting rules:
 * {@code <rewriting><rule><prefix>00</prefix><replacement>+</replacement></rule>...</rewriting>}.
 * A rule replaces the prefix at the start of a number by the replacement. The serialized form
 * is the XML text of {@link #getRules()}.
 */
public class NRewriting {

	@NonNull
	private final Xml mRules;

	/** @param rules the rules element; null means no rules. */
	public NRewriting(@Nullable Xml rules) {
		mRules = rules != null ? rules : new Xml("rewriting");
	}

	/** @param serialized the rules as XML text; text that is not XML means no rules. */
	public NRewriting(@NonNull String serialized) {
		// Xml.parse gives null for text that is not XML, and the other constructor turns that null
		// into an empty rule set.
		this(Xml.parse(new ByteArrayInputStream(serialized.getBytes(StandardCharsets.UTF_8))));
	}

	public int getRuleCount() {
		int count = 0;
		// Only children named rule are counted; children with other names are ignored.
		for (Xml child : mRules.getChildren())
			if ("rule".equals(child.getName())) count++;
		return count;
	}

	@NonNull
	public Xml getRules() {
		return mRules;
	}
}
