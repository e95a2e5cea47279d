package com.talmeria.sdk.emvDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.talmeria.arqII.ArqEmvLib;
import android.talmeria.arqII.ArqService;
import android.view.WindowManager;

/**
 * A dialog the terminal asks for during an EMV transaction. It answers the terminal once: on a
 * click, or with the negative answer (-1) when its timeout runs out.
 */
abstract class EmvDialog {
	protected final ArqEmvLib mArqEmvLib;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AlertDialog mDialog;
	private boolean mAnswered = false;

	private final Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			mDialog.dismiss();
			answerOnce(-1);
		}
	};

	EmvDialog(Context context, ArqService arqService) {
		mArqEmvLib = new ArqEmvLib(context, arqService);
	}

	/**
	 * Sends the answer for the choice made; -1 is the negative answer.
	 */
	protected abstract void answer(int choice);

	protected void show(AlertDialog.Builder builder, int timeoutS) {
		builder.setCancelable(false);
		mDialog = builder.create();
		// Without an Activity the dialog needs a window of its own.
		if (!(builder.getContext() instanceof Activity)) {
			mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		}
		mDialog.show();
		if (timeoutS > 0) {
			mHandler.postDelayed(mTimeout, timeoutS * 1000L);
		}
	}

	protected DialogInterface.OnClickListener choice(final int choice) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answerOnce(choice);
			}
		};
	}

	private void answerOnce(int choice) {
		if (mAnswered) {
			return;
		}
		mAnswered = true;
		mHandler.removeCallbacks(mTimeout);
		answer(choice);
	}
}
