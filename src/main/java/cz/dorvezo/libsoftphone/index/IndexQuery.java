/*
 * Queries form a tree: And and Or combine child queries, and the leaves test the values of one
 * field. A document is a map from field name to values. A leaf matches when any value of its field
 * passes its test. Both the query text and each value are lowercased, so matching ignores case.
 */
package cz.dorvezo.libsoftphone.index;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A query over indexed documents, whose fields hold any number of values. Text comparisons
 * ignore case.
 */
public abstract class IndexQuery {

	/** @return true if the document, field name to values, matches. */
	public abstract boolean matches(@NonNull Map<String, List<String>> document);

	/**
	 * Locale.ROOT keeps lowercasing the same whatever the device locale is, e.g. "I" always gives
	 * "i".
	 */
	private static String lower(String s) {
		return s.toLowerCase(Locale.ROOT);
	}

	/** Matches when every added query does; an empty And matches all. */
	public static class And extends IndexQuery {
		private final List<IndexQuery> mQueries = new ArrayList<>();

		public void add(@NonNull IndexQuery query) {
			mQueries.add(query);
		}

		@Override
		public boolean matches(@NonNull Map<String, List<String>> document) {
			// Stops at the first query that fails.
			for (IndexQuery query : mQueries) if (!query.matches(document)) return false;
			return true;
		}
	}

	/** Matches when any added query does. */
	public static class Or extends IndexQuery {
		private final List<IndexQuery> mQueries = new ArrayList<>();

		public void add(@NonNull IndexQuery query) {
			mQueries.add(query);
		}

		@Override
		public boolean matches(@NonNull Map<String, List<String>> document) {
			// Stops at the first query that matches; an empty Or matches nothing.
			for (IndexQuery query : mQueries) if (query.matches(document)) return true;
			return false;
		}
	}

	/** Base of the queries that test the values of one field. */
	private abstract static class FieldQuery extends IndexQuery {
		private final String mField;

		FieldQuery(@NonNull String field) {
			mField = field;
		}

		abstract boolean test(@NonNull String value);

		@Override
		public boolean matches(@NonNull Map<String, List<String>> document) {
			List<String> values = document.get(mField);
			// A document without the field never matches. Each value is lowercased before the
			// test, to compare with the already lowercased query text.
			if (values != null) for (String value : values) if (test(lower(value))) return true;
			return false;
		}
	}

	/** A value equals the given one. */
	public static class Exact extends FieldQuery {
		private final String mValue;

		public Exact(@NonNull String field, @NonNull String value) {
			super(field);
			// Lowercased once here, so each test is a plain equals.
			mValue = lower(value);
		}

		@Override
		boolean test(@NonNull String value) {
			return value.equals(mValue);
		}
	}

	/** A value, or a word of it, starts with the prefix. */
	public static class Prefix extends FieldQuery {
		private final String mPrefix;

		public Prefix(@NonNull String field, @NonNull String prefix) {
			super(field);
			mPrefix = lower(prefix);
		}

		@Override
		boolean test(@NonNull String value) {
			// Each whitespace-separated word is tried, e.g. prefix "sm" matches "john smith". The
			// whole-value check also covers prefixes that contain a space, such as "john s".
			for (String word : value.split("\\s+")) if (word.startsWith(mPrefix)) return true;
			return value.startsWith(mPrefix);
		}
	}

	/** A value matches the pattern, where * stands for any text and ? for one character. */
	public static class Wildcard extends FieldQuery {
		private final Pattern mPattern;

		public Wildcard(@NonNull String field, @NonNull String pattern) {
			super(field);
			StringBuilder regex = new StringBuilder();
			// Splits before and after each * or ?, keeping them as separate parts, e.g. "a*b?"
			// gives "a", "*", "b", "?". Pattern.quote keeps other characters literal, so "."
			// matches only a dot.
			for (String part : lower(pattern).split("(?=[*?])|(?<=[*?])")) {
				if (part.equals("*")) regex.append(".*");
				else if (part.equals("?")) regex.append('.');
				else if (!part.isEmpty()) regex.append(Pattern.quote(part));
			}
			// DOTALL lets * and ? match line breaks too; matches() requires the whole value to
			// fit.
			mPattern = Pattern.compile(regex.toString(), Pattern.DOTALL);
		}

		@Override
		boolean test(@NonNull String value) {
			return mPattern.matcher(value).matches();
		}
	}
}
