/*
 * Runs print jobs for text, images or a mixed list on a background thread and reports the outcome
 * to an onPrintListener. Each public entry stores the listener, calls initPrinter on the caller's
 * thread, then starts a new Thread with one of three Runnable tasks. Every task takes a lock on
 * WtPrint.class, sets the grey level, sends its content to ArqPrinter, calls startPrinter and
 * polls getStatus until it reads a final status or gets an error. Each outcome goes through
 * sendCompleteMessage, which posts to a Handler so that onComplete runs on the Looper of the
 * thread that built this object.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.List;

public class WtPrint {
	/**
	 * One ArqPrinter per instance, built in the constructor. The tasks call it only while they
	 * hold the WtPrint.class lock. initPrinter is the exception: the public entry methods call it
	 * first.
	 */
	private ArqPrinter mArqPrinter;
	/**
	 * Each print call replaces this. sendCompleteMessage reads it when a task finishes, so the
	 * listener reported is whichever one is stored at that moment.
	 */
	private onPrintListener mListener;
	private Runnable itask = null;
	/**
	 * Maximum characters per printData call. Longer strings are split into pieces of this size,
	 * which in GBK stay within printData's 1022 bytes.
	 */
	private int limitLen = 511;
	/**
	 * Bytes per image piece. The first piece goes with printImage and each later piece with
	 * printImageContinue.
	 */
	private int imageLimitLen = 800;
	/**
	 * Result of the latest ArqPrinter call. Any negative value ends the job with an error state.
	 */
	private int errCode = 0;
	private onPrintListener.PRINT_STATE mState;

	/**
	 * The handler field is created on the thread running this constructor. Handler() needs that
	 * thread to have a Looper, and onComplete later runs on that thread.
	 */
	public WtPrint(Context ctx,ArqService arqService) {
		mArqPrinter = new ArqPrinter(ctx,arqService);
	}

	/**
	 * The message carries the listener, state and code of the job that posted it, so a later call
	 * can't change them before it is handled.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only sendCompleteMessage posts what 1. arg1 carries the printer code.
			case 1:
				Object[] job = (Object[]) msg.obj;
				((onPrintListener) job[0]).onComplete((onPrintListener.PRINT_STATE) job[1], msg.arg1);
			}
		}

	};

	/**
	 * Returns at once, and the result arrives later through listener.onComplete. initPrinter runs
	 * here on the caller's thread even if another job still holds the lock.
	 */
	public void printString(int grey, List<WtPrintStringSet> list,
			onPrintListener listener) {

		mListener = listener;
		mArqPrinter.initPrinter();
		this.itask = new PrintStringTask(grey, list);
		new Thread(itask).start();

	}

	/**
	 * Same flow as printString, with a single image.
	 */
	public void printImage(int grey, WtPrintImageSet image,
			onPrintListener listener) {

		mListener = listener;
		mArqPrinter.initPrinter();
		this.itask = new PrintImageTask(grey, image);
		new Thread(itask).start();

	}
	
	/**
	 * Same flow as printString, with a list that can mix text and image entries.
	 */
	public void print(int grey, List<WtPrintContent> list,
			onPrintListener listener) {

		mListener = listener;
		mArqPrinter.initPrinter();
		this.itask = new PrintTask(grey, list);
		new Thread(itask).start();

	}

	/**
	 * Prints one image: grey level, header piece, continuation pieces, then start and poll.
	 */
	private class PrintImageTask implements Runnable {

		private int grey = 0;
		private WtPrintImageSet image;

		public PrintImageTask(int grey, WtPrintImageSet image) {
			this.grey = grey;
			this.image = image;
		}

		@Override
		public void run() {

			// The lock is on the class, not the instance, so jobs from every WtPrint object in the
			// process run one at a time.
			synchronized (WtPrint.class) {
				errCode = mArqPrinter.setGrey(grey);
				if (errCode < 0) {
					sendCompleteMessage(
							onPrintListener.PRINT_STATE.STATE_SET_GREY_ERR,
							errCode);
					return;
				}
				
				byte[] tmpMap = image.getBitmap();
				// mBitmap stays null until imageSet runs. The code reported in that case is the
				// setGrey result, not a printer error.
				if(null == tmpMap)
				{
					sendCompleteMessage(
							onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR, errCode);
					return ;
				}
				
				// Ceiling division. A 1800-byte map gives (1800 + 799) / 800 = 3 pieces, at
				// offsets 0, 800 and 1600. An empty map gives 0.
				int count = (tmpMap.length + imageLimitLen - 1)/imageLimitLen;
				// The header call passes the size, the x position and the piece count, and carries
				// piece 0.
				errCode = mArqPrinter.printImage(image.getXsize(),
						image.getYsize(),image.getXpos(),count,ArqConverts.subBytes(tmpMap, 0, imageLimitLen));
				if (errCode < 0) {
					sendCompleteMessage(
							onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR,
							errCode);
					return;
				}
				
				// Pieces 1 to count-1 follow in order, each with its index.
				for(int i = 1;i < count; i++){
					errCode = mArqPrinter.printImageContinue(i, 
							ArqConverts.subBytes(tmpMap,imageLimitLen*i, imageLimitLen));
					if (errCode < 0) {
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR,
								errCode);
						return;
					}
				}
				
				mArqPrinter.startPrinter();
				byte[] state = new byte[1];
				// Polls after each ProgramSleep(50). Only status 0, 2, 3 or 4, or a negative
				// getStatus result, ends the loop. Any other value, such as 1, keeps it polling.
				while (true) {
					ArqConverts.ProgramSleep(50);
					errCode = mArqPrinter.getStatus(state);
					if (errCode < 0) {
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_GET_STATUS_ERR,errCode);
						return;
					}
					switch (state[0]) {
					case 0:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_PRINT_SUCC, errCode);
						return;
					case 2:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_NO_PAPER, errCode);
						return;
					case 3:
						sendCompleteMessage(onPrintListener.PRINT_STATE.STATE_OVER_HEAT,
								errCode);
						return;
					case 4:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_VOLTAGE_ANOMALY,
								errCode);
						return;
					}
				}
				
			}

		}

	}

	/**
	 * Prints a list of text entries in order, sending font, underline and spacing before each
	 * entry's data.
	 */
	private class PrintStringTask implements Runnable {
		private int grey;
		private List<WtPrintStringSet> list;

		public PrintStringTask(int grey, List<WtPrintStringSet> list) {
			this.grey = grey;
			this.list = list;
		}

		@Override
		public void run() {
			int len = 0;
			synchronized (WtPrint.class) {

				errCode = mArqPrinter.setGrey(grey);
				if (errCode < 0) {
					sendCompleteMessage(
							onPrintListener.PRINT_STATE.STATE_SET_GREY_ERR,
							errCode);
					return;
				}

				// An empty list sends no text and goes straight to startPrinter and polling.
				for (int i = 0; i < list.size(); i++) {
					WtPrintStringSet tmp = list.get(i);

					// getData() is dereferenced here. An entry whose data was never set throws
					// NullPointerException in the worker thread, and no onComplete is posted.
					len = tmp.getData().length();
					// These three settings are sent again before every entry, even when they match
					// the previous one.
					errCode = mArqPrinter.setPrintFont(tmp.getHzFont(),
							tmp.getAscFont());
					if (errCode < 0) {
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_SET_FONT_ERR,
								errCode);
						return;
					}
					errCode = mArqPrinter.setUnderline(tmp.getIsUnderline());
					if (errCode < 0) {
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_SET_UNDERLINE_ERR,
								errCode);
						return;
					}
					errCode = mArqPrinter.setSpacing(tmp.getBorder(),
							tmp.getColumn(), tmp.getRow());
					if (errCode < 0) {
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_SET_SPACING_ERR,
								errCode);
						return;
					}

					String tempString;
					// Example: 1100 characters are sent as 511, 511, then 78. Exactly 511 enters
					// this branch, but the loop does not run and the whole string goes out in one
					// call.
					if (len >= limitLen) {
						len = tmp.getData().length();
						tempString = tmp.getData();
						while (len > limitLen) {
							errCode = mArqPrinter.printData(tempString
									.substring(0, limitLen));
							if (errCode < 0) {
								sendCompleteMessage(
										onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR,
										errCode);
								return;
							}
							tempString = tempString.substring(limitLen);
							len = tempString.length();
						}
						// After the loop the remainder holds 1 to 511 characters, so this call
						// runs every time the branch is entered.
						if (tempString != null && tempString.length() > 0)
							errCode = mArqPrinter.printData(tempString);

						if (errCode < 0) {
							sendCompleteMessage(
									onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR,
									errCode);
							return;
						}
					} else {
						// Strings shorter than 511 characters go out in one printData call, and so
						// does the empty string.
						errCode = mArqPrinter.printData(tmp.getData());
						if (errCode < 0) {
							sendCompleteMessage(
									onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR,
									errCode);
							return;
						}
					}
				}

				byte[] state = new byte[1];
				// Printing starts only after every entry has been sent.
				mArqPrinter.startPrinter();
				// Same status polling as the image task.
				while (true) {
					ArqConverts.ProgramSleep(50);
					errCode = mArqPrinter.getStatus(state);
					if (errCode < 0) {
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_GET_STATUS_ERR,
								errCode);
						return;
					}
					switch (state[0]) {
					case 0:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_PRINT_SUCC,
								errCode);
						return;
					case 2:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_NO_PAPER,
								errCode);
						return;
					case 3:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_OVER_HEAT,
								errCode);
						return;
					case 4:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_VOLTAGE_ANOMALY,
								errCode);
						return;
					}

				}
			}
		}

	}
	
	/**
	 * Prints a mixed list in order, choosing by getType(): 0 is handled as text and any other
	 * value as an image.
	 */
	private class PrintTask implements Runnable {
		private int grey;
		private List<WtPrintContent> list;

		public PrintTask(int grey, List<WtPrintContent> list) {
			this.grey = grey;
			this.list = list;
		}

		@Override
		public void run() {
			int len = 0;
			synchronized (WtPrint.class) {

				errCode = mArqPrinter.setGrey(grey);
				if (errCode < 0) {
					sendCompleteMessage(
							onPrintListener.PRINT_STATE.STATE_SET_GREY_ERR,
							errCode);
					return;
				}

				for (int i = 0; i < list.size(); i++) {
					// A nonzero type is cast to WtPrintImageSet. A plain WtPrintContent built with
					// a nonzero type therefore throws ClassCastException in the worker thread.
					if(list.get(i).getType() != 0){
						WtPrintImageSet image = (WtPrintImageSet)list.get(i);
						byte[] tmpMap = image.getBitmap();
						if(null == tmpMap)
						{
							sendCompleteMessage(
									onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR, errCode);
							return ;
						}
						
						// Same piece count as the image task. Each image in the list sends its own
						// header with its own count.
						int count = (tmpMap.length + imageLimitLen - 1)/imageLimitLen;
						errCode = mArqPrinter.printImage(image.getXsize(),
								image.getYsize(),image.getXpos(),count,ArqConverts.subBytes(tmpMap, 0, imageLimitLen));
						if (errCode < 0) {
							sendCompleteMessage(
									onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR,
									errCode);
							return;
						}
						
						for(int j = 1;j < count; j++){
							errCode = mArqPrinter.printImageContinue(j, 
									ArqConverts.subBytes(tmpMap,imageLimitLen*j, imageLimitLen));
							if (errCode < 0) {
								sendCompleteMessage(
										onPrintListener.PRINT_STATE.STATE_WRITE_IMAGE_ERR,
										errCode);
								return;
							}
						}
					}
					else{
					// Font, underline and spacing are sent only for text entries. Image entries
					// send none of these settings.
					WtPrintStringSet tmp = (WtPrintStringSet) list.get(i);
					len = tmp.getData().length();
					errCode = mArqPrinter.setPrintFont(tmp.getHzFont(),
							tmp.getAscFont());
					if (errCode < 0) {
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_SET_FONT_ERR,
								errCode);
						return;
					}
					errCode = mArqPrinter.setUnderline(tmp.getIsUnderline());
					if (errCode < 0) {
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_SET_UNDERLINE_ERR,
								errCode);
						return;
					}
					errCode = mArqPrinter.setSpacing(tmp.getBorder(),
							tmp.getColumn(), tmp.getRow());
					if (errCode < 0) {
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_SET_SPACING_ERR,
								errCode);
						return;
					}

					String tempString;
					// Same split into 511-character pieces as in PrintStringTask.
					if (len >= limitLen) {
						len = tmp.getData().length();
						tempString = tmp.getData();
						while (len > limitLen) {
							errCode = mArqPrinter.printData(tempString
									.substring(0, limitLen));
							if (errCode < 0) {
								sendCompleteMessage(
										onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR,
										errCode);
								return;
							}
							tempString = tempString.substring(limitLen);
							len = tempString.length();
						}
						if (tempString != null && tempString.length() > 0)
							errCode = mArqPrinter.printData(tempString);

						if (errCode < 0) {
							sendCompleteMessage(
									onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR,
									errCode);
							return;
						}
					} else {
						errCode = mArqPrinter.printData(tmp.getData());
						if (errCode < 0) {
							sendCompleteMessage(
									onPrintListener.PRINT_STATE.STATE_WRITE_STRING_ERR,
									errCode);
							return;
						}
					}
				}
			}

				byte[] state = new byte[1];
				// Printing starts once, after all the text and images in the list have been sent.
				mArqPrinter.startPrinter();
				while (true) {
					ArqConverts.ProgramSleep(50);
					errCode = mArqPrinter.getStatus(state);
					if (errCode < 0) {
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_GET_STATUS_ERR,
								errCode);
						return;
					}
					switch (state[0]) {
					case 0:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_PRINT_SUCC,
								errCode);
						return;
					case 2:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_NO_PAPER,
								errCode);
						return;
					case 3:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_OVER_HEAT,
								errCode);
						return;
					case 4:
						sendCompleteMessage(
								onPrintListener.PRINT_STATE.STATE_VOLTAGE_ANOMALY,
								errCode);
						return;
					}

				}
			}
		}

	}

	/**
	 * The listener, state and code go with the message, so the handler reports this call's values.
	 */
	private void sendCompleteMessage(onPrintListener.PRINT_STATE state,int code) {
		// Stores the final code and state on the instance as well as in the message.
		errCode = code;
		mState = state;
		// obj[0] is the listener and obj[1] the state, the same order the handler casts them in.
		handler.obtainMessage(1, code, 0, new Object[] {mListener, state}).sendToTarget();
	}

}
