/*
 * showCustomizeDialog builds and shows a dialog holding one EditText and an OK button, and an OK
 * click passes the typed text to the listener. The listener must be set through
 * dialogOnClickListener before the player presses OK, since the click calls it directly. dismiss
 * closes only the dialog shown last.
 */
package com.dalbevex.redeem.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * The redeem-code dialog: one field for the code and a confirm button that hands it to the
 * listener.
 */
public class RedeemDialog {
	private CustomeDialogOnClickListener listener;
	/**
	 * Null until the first show; each show replaces it, so dismiss reaches only the latest dialog.
	 */
	private AlertDialog dialog;

	public interface CustomeDialogOnClickListener {
		void confirmCallback(String code);
	}

	public void dialogOnClickListener(CustomeDialogOnClickListener listener) {
		this.listener = listener;
	}

	public void showCustomizeDialog(Activity activity) {
		// Final so the anonymous click listener can read it when OK is pressed.
		final EditText codeText = new EditText(activity);
		dialog = new AlertDialog.Builder(activity)
				.setView(codeText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// The text goes as typed, with no trimming, so an untouched field gives an
						// empty code.
						listener.confirmCallback(codeText.getText().toString());
					}
				})
				.show();
	}

	public void dismiss() {
		// Guards a dismiss that comes before any show.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
