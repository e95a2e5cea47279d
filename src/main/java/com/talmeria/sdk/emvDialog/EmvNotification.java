package com.talmeria.sdk.emvDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.DialogContent;

/**
 * Prompt from the terminal; acknowledged on OK or when its timeout runs out.
 */
public class EmvNotification extends EmvDialog {

	public EmvNotification(Context context, DialogContent content, ArqService arqService) {
		super(context, arqService);
		show(new AlertDialog.Builder(context)
				.setTitle(content.getDialogTitle())
				.setMessage(content.getDialogMsg())
				.setPositiveButton("OK", choice(1)), content.getTimeouts());
	}

	@Override
	protected void answer(int choice) {
		mArqEmvLib.respDisplayPromptDialog();
	}
}
