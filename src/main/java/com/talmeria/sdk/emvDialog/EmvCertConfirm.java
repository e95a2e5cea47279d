package com.talmeria.sdk.emvDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.talmeria.arqII.ArqEmvLib.ConfirmRes;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.CertConfirmContent;

/**
 * Cardholder ID confirmation: Confirm sends ENTER, Cancel or the timeout ESC.
 */
public class EmvCertConfirm extends EmvDialog {

	public EmvCertConfirm(Context context, CertConfirmContent content, ArqService arqService) {
		super(context, arqService);
		show(new AlertDialog.Builder(context)
				.setTitle(content.getCertType())
				.setMessage(content.getCertNo())
				.setPositiveButton("Confirm", choice(1))
				.setNegativeButton("Cancel", choice(-1)), content.getTimeOut());
	}

	@Override
	protected void answer(int choice) {
		mArqEmvLib.respCredentialsConfirm(choice > 0 ? ConfirmRes.ENTER : ConfirmRes.ESC);
	}
}
