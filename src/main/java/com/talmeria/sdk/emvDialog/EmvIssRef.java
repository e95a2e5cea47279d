package com.talmeria.sdk.emvDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.talmeria.arqII.ArqEmvLib.IssReqRes;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.IssRefContent;

/**
 * Issuer referral: Accept or Deny; Cancel or the timeout sends CANCEL.
 */
public class EmvIssRef extends EmvDialog {

	public EmvIssRef(Context context, IssRefContent content, ArqService arqService) {
		super(context, arqService);
		show(new AlertDialog.Builder(context)
				.setTitle("Issuer referral")
				.setMessage(content.getPan())
				.setPositiveButton("Accept", choice(IssReqRes.ACCEPT.ordinal()))
				.setNegativeButton("Deny", choice(IssReqRes.DENIAL.ordinal()))
				.setNeutralButton("Cancel", choice(-1)), content.getTimeouts());
	}

	@Override
	protected void answer(int choice) {
		mArqEmvLib.respReferBank(IssReqRes.values()[Math.max(choice, 0)]);
	}
}
