/*
 * Builds and reads a tree of named elements, each with an optional text value and ordered
 * children. parse walks the pull parser's events with an explicit stack of open elements, and
 * toString writes the tree back recursively with its text escaped. Trees can also be built in code
 * through addChild and setChildValue, and getChildren exposes the live child list.
 */
package cz.dorvezo.ali;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A small XML element tree: a name, a text value and child elements. Attributes are not kept.
 * {@link #toString()} writes the element as XML text that {@link #parse(InputStream)} reads back.
 */
public class Xml {

	private final String mName;
	@Nullable
	private String mValue;
	private final List<Xml> mChildren = new ArrayList<>();

	public Xml(@NonNull String name) {
		mName = name;
	}

	/**
	 * Parses the root element of the stream, which is left open.
	 * @return the element tree, or null if the stream is not well-formed XML.
	 */
	@Nullable
	public static Xml parse(@NonNull InputStream stream) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			// A null encoding lets the parser detect the encoding from the document itself.
			parser.setInput(stream, null);
			// The stack of open elements: its last entry receives new children and text, and the
			// first start tag becomes the root.
			List<Xml> path = new ArrayList<>();
			Xml root = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					Xml element = new Xml(parser.getName());
					if (path.isEmpty()) root = element;
					else path.get(path.size() - 1).addChild(element);
					path.add(element);
				} else if (event == XmlPullParser.TEXT && !path.isEmpty()) {
					Xml element = path.get(path.size() - 1);
					// One value can arrive in several text events, so they are appended; for
					// example, "a" and then "b" give "ab".
					element.mValue = element.mValue == null ? parser.getText() : element.mValue + parser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					Xml element = path.remove(path.size() - 1);
					// Whitespace between child elements is not a value.
					if (!element.mChildren.isEmpty() && element.mValue != null && element.mValue.trim().isEmpty())
						element.mValue = null;
				}
			}
			// Elements still open at the end of the document: cut off, not well-formed.
			return path.isEmpty() ? root : null;
		} catch (Exception e) {
			// Any parser or stream error gives null, the same result as text that is not
			// well-formed.
			return null;
		}
	}

	@NonNull
	public String getName() {
		return mName;
	}

	@Nullable
	public String getValue() {
		return mValue;
	}

	public void setValue(@Nullable String value) {
		mValue = value;
	}

	/** @return the first child of that name, or null. */
	@Nullable
	public Xml getChild(@NonNull String name) {
		for (Xml child : mChildren)
			if (child.mName.equals(name)) return child;
		return null;
	}

	@NonNull
	public List<Xml> getChildren() {
		return mChildren;
	}

	@Nullable
	public String getChildValue(@NonNull String name) {
		Xml child = getChild(name);
		return child == null ? null : child.mValue;
	}

	@NonNull
	public Xml addChild(@NonNull Xml child) {
		mChildren.add(child);
		// Returns the child rather than this element, so the call can go straight on to set the
		// child's value.
		return child;
	}

	/** Sets the value of the first child of that name, adding the child if there is none. */
	@NonNull
	public Xml setChildValue(@NonNull String name, @Nullable String value) {
		Xml child = getChild(name);
		if (child == null) child = addChild(new Xml(name));
		child.mValue = value;
		// Returns this element, unlike addChild, so calls can be chained on the parent.
		return this;
	}

	@NonNull
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		write(out);
		return out.toString();
	}

	private void write(StringBuilder out) {
		out.append('<').append(mName).append('>');
		// The value is written before all children, so mixed text and child elements come back in
		// that order after writing and reading again.
		if (mValue != null) escape(out, mValue);
		for (Xml child : mChildren) child.write(out);
		out.append("</").append(mName).append('>');
	}

	private static void escape(StringBuilder out, String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				// Only the characters that start markup or entities, plus '>', are escaped; quotes
				// need no escaping in element text.
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				default: out.append(c);
			}
		}
	}
}
