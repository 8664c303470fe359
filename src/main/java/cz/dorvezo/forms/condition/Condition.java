/*
 * Turns a JSON definition into a truth value that can drive a form item, with negation applied the
 * same way for every kind. Subclasses supply evaluate, and create picks the subclass by type. A
 * listener hears the value as soon as it is added, and again on each update, which evaluates
 * afresh.
 */
package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * A truth value a form item depends on, such as its visibility. The definition
 * {@code {"type": "facebookInitialized", "not": true}} names the kind and may negate it.
 */
public abstract class Condition implements Item.BindingListener {

	/** Tells about the value of the condition. */
	public interface Listener {
		void onConditionChanged(boolean conditionSatisfied);
	}

	/**
	 * Read from "not"; a missing definition or key leaves it false.
	 */
	private final boolean mNegated;
	private final List<Listener> mListeners = new ArrayList<>();

	/**
	 * @param json the definition of the condition.
	 */
	public Condition(@Nullable Json.Dict json) {
		mNegated = json != null && json.getBoolean("not", false);
	}

	/** @return the condition of the definition, or null if there is none or its type is unknown. */
	@Nullable
	public static Condition create(@Nullable Json.Dict json) {
		// A missing definition or an unrecognised type yields null, and a widget built from it
		// then has no condition to listen to.
		String type = json == null ? null : json.getString("type");
		if ("facebookInitialized".equals(type)) return new FacebookInitializedCondition(json);
		return null;
	}

	/** @return the value of the condition, before negation. */
	protected abstract boolean evaluate();

	/**
	 * Subscribes to the items of the form that the condition depends on; this one depends on
	 * none.
	 */
	@Override
	public void bind(@NonNull Item outerItem) {
	}

	/** Adds the listener and tells it the current value. */
	public void addListener(@NonNull Listener listener) {
		mListeners.add(listener);
		// The != applies the negation: evaluate true with mNegated true gives false, and evaluate
		// false with mNegated true gives true.
		listener.onConditionChanged(evaluate() != mNegated);
	}

	/** Evaluates the condition again and tells the listeners. */
	public void update() {
		boolean satisfied = evaluate() != mNegated;
		// Every listener is told on each call, even when the value is the same as last time.
		for (Listener listener : mListeners) listener.onConditionChanged(satisfied);
	}
}
