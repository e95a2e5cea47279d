package com.talmeria.sdk.emvDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.CandidateList;

/**
 * Application choice; the chosen position goes back. The terminal has no cancel answer, so
 * Cancel and the timeout send nothing and the terminal's own timeout ends the choice.
 */
public class EmvCandidateSel extends EmvDialog {

	public EmvCandidateSel(Context context, CandidateList list, ArqService arqService) {
		super(context, arqService);
		show(new AlertDialog.Builder(context)
				.setTitle("Application")
				.setItems(list.getCandidateList(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						choice(which).onClick(dialog, which);
					}
				})
				.setNegativeButton("Cancel", choice(-1)), list.getTimeOuts());
	}

	@Override
	protected void answer(int choice) {
		if (choice >= 0) {
			mArqEmvLib.respAppListSelect(choice);
		}
	}
}
