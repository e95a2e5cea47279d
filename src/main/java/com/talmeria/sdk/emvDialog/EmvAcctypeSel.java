package com.talmeria.sdk.emvDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.talmeria.arqII.ArqEmvLib.AccountSelRes;
import android.talmeria.arqII.ArqService;

/**
 * Account type choice; Cancel or the timeout sends CANCEL.
 */
public class EmvAcctypeSel extends EmvDialog {
	private static final String[] ACCOUNTS = {"Default", "Savings", "Cheque/Debit", "Credit"};

	public EmvAcctypeSel(Context context, int timeOut, ArqService arqService) {
		super(context, arqService);
		show(new AlertDialog.Builder(context)
				.setTitle("Account type")
				.setItems(ACCOUNTS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						choice(which + 1).onClick(dialog, which);
					}
				})
				.setNegativeButton("Cancel", choice(-1)), timeOut);
	}

	@Override
	protected void answer(int choice) {
		// AccountSelRes lists CANCEL first, then the accounts in the order shown.
		mArqEmvLib.respAccountSelect(AccountSelRes.values()[Math.max(choice, 0)]);
	}
}
