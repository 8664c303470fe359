package cz.dorvezo.forms.condition;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.FacebookSdk;

import cz.dorvezo.ali.Json;
import cz.dorvezo.forms.Item;

/**
 * Condition evaluates when Facebook SDK is initialized
 * It is not required to be logged in
 */
public class FacebookInitializedCondition extends Condition {

	/**
	 * Json constructor.
	 *
	 * @param json Condition definition, passed to the base class
	 */
	public FacebookInitializedCondition(@Nullable Json.Dict json) {
		super(json);
	}

	@Override
	protected boolean evaluate() {
		// True once the SDK is initialized, whether or not anyone is logged in.
		return FacebookSdk.isInitialized();
	}

	/**
	 * Nothing to bind, since the result depends only on SDK state.
	 */
	@Override
	public void bind(@NonNull Item outerItem) {
	}
}
