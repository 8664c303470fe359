package cz.dorvezo.forms;

import android.view.View;

import androidx.annotation.NonNull;

import cz.dorvezo.forms.condition.Condition;

/**
 * A simple condition listener that affects visibility of a {@link View}. See {@link Condition}.
 */
public class ViewConditioner implements Condition.Listener
{
	@NonNull
	private View mView;

	public ViewConditioner(@NonNull View view)
	{
		mView = view;
	}

	@Override
	public void onConditionChanged(boolean conditionSatisfied)
	{
		// GONE rather than INVISIBLE, so a hidden view takes no layout space.
		mView.setVisibility(conditionSatisfied ? View.VISIBLE : View.GONE);
	}
}
