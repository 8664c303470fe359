/*
 * The JSON definition that every form element is built from, and the hook that binds parts such as
 * conditions to a form before they are used.
 */
package cz.dorvezo.forms;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;

/**
 * An element of a form, made from its JSON definition.
 */
public class Item {

	/** Something in a form, such as a condition, that is bound to the form before it is used. */
	public interface BindingListener {
		/** @param outerItem the form it belongs to. */
		void bind(@NonNull Item outerItem);
	}

	/** The definition of this item. */
	@NonNull
	protected final Json.Dict mDefinition;

	public Item(@NonNull Json.Dict definition) {
		// Kept as given; subclasses read their type, text and children from it.
		mDefinition = definition;
	}
}
