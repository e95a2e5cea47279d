package com.talmeria.sdk.emvDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.talmeria.arqII.ArqEmvLib.ConfirmRes;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.DialogContent;

/**
 * Confirmation asked by the terminal: OK sends ENTER, Cancel or the timeout ESC.
 */
public class EmvAffirmDialog extends EmvDialog {

	public EmvAffirmDialog(Context context, DialogContent content, ArqService arqService) {
		super(context, arqService);
		show(new AlertDialog.Builder(context)
				.setTitle(content.getDialogTitle())
				.setMessage(content.getDialogMsg())
				.setPositiveButton("OK", choice(1))
				.setNegativeButton("Cancel", choice(-1)), content.getTimeouts());
	}

	@Override
	protected void answer(int choice) {
		mArqEmvLib.respConfirmDialog(choice > 0 ? ConfirmRes.ENTER : ConfirmRes.ESC);
	}
}
