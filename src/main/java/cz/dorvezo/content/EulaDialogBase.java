/*
 * Builds a non-cancelable alert dialog around the subclass's EULA view. The positive button
 * records agreement through the subclass and then notifies the shared GuiContext, and the negative
 * button finishes the hosting activity.
 */
package cz.dorvezo.content;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.gui.R;
import cz.dorvezo.util.ViewUtil;

/**
 * A dialog that shows the EULA with agree and dismiss buttons. Agreeing calls
 * {@link #onAgreed()} and then {@link GuiContext#eulaProcessed()}; dismissing closes the
 * activity that asked.
 */
public abstract class EulaDialogBase extends DialogFragment {

	/** @return the view showing the EULA. */
	protected abstract View getEulaView();

	/** Records the agreement. */
	protected abstract void onAgreed();

	/** @return the title, or 0 for none. */
	@StringRes
	protected abstract int getTitle();

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		// Not cancelable, so back or a tap outside cannot close the dialog without a choice.
		setCancelable(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
				.setView(getEulaView())
				.setPositiveButton(R.string.wizard_agree, (dialog, which) -> {
					// The subclass records the agreement first, so eulaProcessed runs with the
					// agreement already stored.
					onAgreed();
					GuiContext.instance().eulaProcessed();
				})
				.setNegativeButton(R.string.dismiss, (dialog, which) -> requireActivity().finish());
		// A title of 0 means none, so no title is set.
		if (getTitle() != 0) builder.setTitle(getTitle());
		AlertDialog dialog = builder.create();
		ViewUtil.setDialogShowListener(dialog);
		return dialog;
	}
}
