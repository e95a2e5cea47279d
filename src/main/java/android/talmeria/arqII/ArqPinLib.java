/*
 * Runs PIN entry on a card terminal and reports the outcome to listeners supplied by the caller.
 * The mposStandPinInputExe and mposUnStandPinInputExe calls run a blocking input call inside an
 * AsyncTask and translate its integer return code in onPostExecute. The pinProcessExe and
 * emvPinProcessExe calls instead start an exchange whose progress arrives later through
 * ArqReceiverListener stubs. Those stubs acknowledge each notification, then post a numbered
 * message to mHandler, which turns it into an onPinProcessListener callback on the handler's
 * thread. The listener fields and the 8-byte mPinBuf are shared by all requests, so each new
 * request replaces the listener that earlier requests report to.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class ArqPinLib {

	/**
	 * Wraps one blocking mArqInput.pinInput call; each instance is executed once, since an
	 * AsyncTask cannot be run again.
	 */
	private class MposPinTask extends AsyncTask<String, Integer, Drawable[]> {
		int mX;
		int mY;
		/**
		 * Receives the PIN result; its 8 bytes reach the listener only when pinRet is 0.
		 */
		byte[] pin = new byte[8];
		int pinRet = 0;
		String mPan;
		int mType = 1;

		public MposPinTask(int x, int y, int type, String pan) {
			mX = x;
			mY = y;
			mPan = pan;
			mType = type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Drawable[] doInBackground(String... params) {

			PinInput_II pinInput = new PinInput_II();
			pinInput.setX(mX);
			pinInput.setY(mY);
			// The timeout is fixed at 60 seconds here and is not taken from the caller.
			pinInput.setTimeOutS(60);
			pinInput.setType(mType);
			pinInput.setPan(mPan);

			// Runs on the worker thread; the outcome is kept in fields rather than returned, and
			// AsyncTask makes them visible to onPostExecute on the main thread.
			pinRet = mArqInput.pinInput(pinInput, pin);

			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		/**
		 * Runs on the main thread after doInBackground and reads mPinListener now, not when the
		 * task was created, so a later call to any of the Exe methods redirects this result.
		 * Example: pinRet -3048 gives STATE_PIN_TIMEOUT, while -1 falls to default and gives
		 * STATE_PIN_FAIL with the code appended to the message.
		 */
		protected void onPostExecute(Drawable[] result) {
			switch (pinRet) {
			case 0: /* pressed OK */
				mPinListener.onGetPinData(pin);
				break;
			case -3046: /* 跳过PIN输入 */
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_BYPASS,
						"跳过PIN输入", pinRet);
				break;
			case -3049: /* 取消PIN输入 */
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_QUIT,
						"取消PIN输入", pinRet);
				break;
			case -3048: /* 超时 */
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_TIMEOUT,
						"超时", pinRet);
				break;
			default:
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL,
						"PIN输入失败,返回码:" + pinRet, pinRet);
				break;
			}
		}

	}

	/**
	 * Same flow as MposPinTask, but input goes through mArqEncryption.commPinInput with a key
	 * index and extra parameter bytes.
	 */
	private class MposPinTaskII extends AsyncTask<String, Integer, Drawable[]> {
		int mX;
		int mY;
		byte[] pin = new byte[8];
		int pinRet = 0;
		String mPan;
		int mType = 1;
		/**
		 * Stays 1, as does mType, when the four-argument constructor is used.
		 */
		int mIndex = 1;
		byte[] mParam;

		public MposPinTaskII(int x, int y, int index, int type, String pan,
				byte[] param) {
			mX = x;
			mY = y;
			mPan = pan;
			mIndex = index;
			mType = type;
			mParam = param;
		}

		public MposPinTaskII(int x, int y, String pan, byte[] param) {
			mX = x;
			mY = y;
			mPan = pan;
			mParam = param;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Drawable[] doInBackground(String... params) {

			PinInput_II pinInput = new PinInput_II();
			pinInput.setX(mX);
			pinInput.setY(mY);
			pinInput.setTimeOutS(60);
			pinInput.setType(mType);
			pinInput.setPan(mPan);

			// mParam must be non-null because its length is read here; a null param throws
			// NullPointerException on the worker thread.
			pinRet = mArqEncryption.commPinInput(mIndex, pinInput,
					mParam.length, mParam, pin);

			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

		}

		protected void onPostExecute(Drawable[] result) {
			switch (pinRet) {
			case 0: /* pressed OK */
				mPinListener.onGetPinData(pin);
				break;
			case -3046: /* 跳过PIN输入 */
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_BYPASS,
						"跳过PIN输入", pinRet);
				break;
			case -3049: /* 取消PIN输入 */
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_QUIT,
						"取消PIN输入", pinRet);
				break;
			case -3048: /* 超时 */
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_TIMEOUT,
						"超时", pinRet);
				break;
			default:
				mPinListener.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL,
						"PIN输入失败,返回码:" + pinRet, pinRet);
				break;
			}
		}

	}

	private Context mContext;
	private ArqService mArqService;
	private ArqEncryption mArqEncryption;
	private ArqInput mArqInput;

	private onPinListener mPinListener;

	/**
	 * Holds only the most recent task; starting another does not cancel one that is still running.
	 */
	private AsyncTask<String, Integer, Drawable[]> itask = null;

	/**
	 * Both helpers are built on the same context and service.
	 */
	public ArqPinLib(Context ctx, ArqService arqService) {
		mContext = ctx;
		mArqService = arqService;
		mArqEncryption = new ArqEncryption(mContext, mArqService);
		mArqInput = new ArqInput(mContext, mArqService);
	}

	/**
	 * Synchronous, unlike the other entry points: returns what pinCipherText returns, with the
	 * output placed in retPin.
	 */
	public int encryptPinData(int index, String password, String pan,
			byte[] retPin) {
		return mArqEncryption.pinCipherText(index, password, pan, retPin);
	}

	/**
	 * algId becomes the PinInput_II type; the listener is stored before execute so that
	 * onPostExecute finds it.
	 */
	public void mposStandPinInputExe(int x, int y, int algId, String pan,
			onPinListener listener) {
		mPinListener = listener;
		itask = new MposPinTask(x, y, algId, pan);
		itask.execute();
	}

	public void mposUnStandPinInputExe(int x, int y, String pan, byte[] param,
			onPinListener listener) {
		mPinListener = listener;
		itask = new MposPinTaskII(x, y, pan, param);
		itask.execute();
	}

	public void mposUnStandPinInputExe(int x, int y, int index, int algId,
			String pan, byte[] param, onPinListener listener) {
		mPinListener = listener;
		itask = new MposPinTaskII(x, y, index, algId, pan, param);
		itask.execute();
	}

	/**
	 * A single buffer used by both receiver stubs; the same array object goes to onGetPinData, so
	 * a later finish notification hands it to RecvPinFinishNotification again while a listener may
	 * still hold it.
	 */
	byte[] mPinBuf = new byte[8];
	private onPinProcessListener mPinProcessListener;

	/**
	 * Registers mLisetener before starting input so that the count and finish notifications reach
	 * this class; results come back through mHandler, not as a return value.
	 */
	public void pinProcessExe(int algId, String pan, int maxLen, byte[] param,
			int timeout, onPinProcessListener listener) {
		mPinProcessListener = listener;
		PinInput pinInput = new PinInput();
		pinInput.setType(algId);
		pinInput.setPan(pan);
		// maxLen is cast to a byte, so values above 127 wrap to negative numbers; for example, 200
		// becomes -56.
		pinInput.setLimitLen((byte) maxLen);

		mArqInput.registerListener(mLisetener);

		mArqInput.startPinInput(pinInput, param);
	}

	/**
	 * Passes the caller's ConfirmRes to reqPinInputDone on the same mArqInput that pinProcessExe
	 * started.
	 */
	public void pinProcessEnd(ArqEmvLib.ConfirmRes res) {
		mArqInput.reqPinInputDone(res);
	}

	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that constructs
	 * ArqPinLib, and every callback below runs there; constructing on a thread without a looper
	 * throws.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg1 carries the count from RecvPinInputCnt.
			case 0:
				if (mPinProcessListener != null)
					mPinProcessListener.onPinInputReturn(msg.arg1);
				break;
			case 1: /* pressed OK */
				if (mPinProcessListener != null)
					mPinProcessListener.onGetPinData(mPinBuf);
				break;
			case 2: /* 跳过PIN输入 */
				if (mPinProcessListener != null)
					mPinProcessListener.onError(
							onPinListener.ERR_STATE.STATE_PIN_BYPASS,
							"跳过PIN输入");
				break;
			case 3: /* 取消PIN输入 */
				if (mPinProcessListener != null)
					mPinProcessListener.onError(
							onPinListener.ERR_STATE.STATE_PIN_QUIT, "取消PIN输入");
				break;
			case 4: /* 超时 */
				if (mPinProcessListener != null)
					mPinProcessListener.onError(
							onPinListener.ERR_STATE.STATE_PIN_TIMEOUT, "超时");
				break;
			case 5: /* 密码加密失败 */
				if (mPinProcessListener != null)
					mPinProcessListener.onError(
							onPinListener.ERR_STATE.STATE_PIN_FAIL, "密码加密失败");
				break;
			case 6: /* 获取PIN加密密钥失败 */
				if (mPinProcessListener != null)
					mPinProcessListener.onError(
							onPinListener.ERR_STATE.STATE_PIN_FAIL, "获取PIN加密密钥失败");
				break;
			case 7: /* PIN加密次数超限 */
				if (mPinProcessListener != null)
					mPinProcessListener.onError(
							onPinListener.ERR_STATE.STATE_PIN_FAIL, "PIN加密次数超限");
				break;
			case 8: /* 获取PIN失败 */
				if (mPinProcessListener != null)
					mPinProcessListener.onError(
							onPinListener.ERR_STATE.STATE_PIN_FAIL, "获取PIN失败");
				break;
			case 9: /* 密钥未设置 */
				if (mPinProcessListener != null)
					mPinProcessListener.onError(
							onPinListener.ERR_STATE.STATE_PIN_FAIL, "密钥未设置");
				break;

			// Posted only by the four-argument emvPinProcessExe, with arg1 as the masked algId and
			// arg2 as maxLen. A fresh ArqEmvLib is built each time and replaces mArqEmvLib.
			case 10:
				mArqEmvLib = new ArqEmvLib(mContext, mArqService, mEmvLisetener);
				mArqEmvLib.respPinInputNotice(msg.arg1, msg.arg2);
				break;
			// Reached only for what values outside 0 to 10, which neither stub posts.
			default:
				if (mPinProcessListener != null)
					mPinProcessListener
							.onError(onPinListener.ERR_STATE.STATE_PIN_FAIL,
									"加密错误");
				break;
			}
		}
	};

	/**
	 * Acknowledges each notification to mArqInput before posting, then forwards the result as a
	 * message so that listener callbacks leave the thread that delivered the notification.
	 */
	ArqReceiverListener.Stub mLisetener = new ArqReceiverListener.Stub() {
		public void actionPerformed(ArqMessage msg) {

			Log.i(ArqPinLib.class.getName(),
					"msg getAction() equals:" + msg.getAction());

			if (msg.getAction().equals("input.provider.pin_input_count")) {
				mArqInput.respNumOfPinNotice();

				mHandler.obtainMessage(0, msg.RecvPinInputCnt(), -1)
						.sendToTarget();
			} else if (msg.getAction().equals(
					"input.provider.pin_finish_notification")) {
				mArqInput.respPinInputDoneNotice();

				// If res matches none of the values below, no message is posted and the listener
				// hears nothing.
				ArqInput.PinInputRes res = msg.RecvPinFinishNotification(mPinBuf);

				if (res == ArqInput.PinInputRes.PIN_ENTER) {
					mHandler.obtainMessage(1, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_BYPASS) {
					mHandler.obtainMessage(2, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_CANCEL) {
					mHandler.obtainMessage(3, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_TIMEOUT) {
					mHandler.obtainMessage(4, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_FAIL) {
					mHandler.obtainMessage(5, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_KEY_FAIL) {
					mHandler.obtainMessage(6, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_TIMES_EXCEED) {
					mHandler.obtainMessage(7, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_GET_FAIL) {
					mHandler.obtainMessage(8, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_KEY_NOT_SET) {
					mHandler.obtainMessage(9, -1, -1).sendToTarget();
				}

			}
		}
	};

	ArqEmvLib mArqEmvLib;

	public void emvPinProcessExe(int algId, int maxLen, int timeout,
			onPinProcessListener listener) {
		mPinProcessListener = listener;
		// Masks algId to its low seven bits, so 0x81 becomes 0x01, and defers the ArqEmvLib call
		// to mHandler's thread.
		mHandler.obtainMessage(10, algId & 0x7f, maxLen).sendToTarget();
	}

	public void emvPinProcessExe(int id, int state, String pin) {
		// Replaces mArqEmvLib synchronously; mEmvLisetener and emvPinProcessEnd use whichever
		// instance was created last.
		mArqEmvLib = new ArqEmvLib(mContext, mArqService, mEmvLisetener);
		mArqEmvLib.respPinInputNotice(id, state, pin);
	}

	public void emvPinProcessExe(int state, byte[] pin) {
		mArqEmvLib = new ArqEmvLib(mContext, mArqService, mEmvLisetener);
		mArqEmvLib.respPinInputNotice(state, pin);
	}

	/**
	 * mArqEmvLib is null until an emvPinProcessExe variant has run; the four-argument variant sets
	 * it only once mHandler processes message 10.
	 */
	public void emvPinProcessEnd(ArqEmvLib.ConfirmRes res) {
		mArqEmvLib.reqPinInputDone(res);
	}

	/**
	 * Mirrors mLisetener for the emv actions, acknowledging through the current mArqEmvLib and
	 * posting the same message codes 0 to 9.
	 */
	ArqReceiverListener.Stub mEmvLisetener = new ArqReceiverListener.Stub() {
		public void actionPerformed(ArqMessage msg) {

			Log.i(ArqPinLib.class.getName(), "msg getAction() equals:"
					+ msg.getAction());

			if (msg.getAction().equals("emv.provider.pin_input_count")) {
				mArqEmvLib.respNumOfPinNotice();

				mHandler.obtainMessage(0, msg.RecvPinInputCnt(), -1)
						.sendToTarget();
			} else if (msg.getAction().equals("emv.provider.pin_finish_notification")) {
				mArqEmvLib.respPinInputDoneNotice();

				ArqInput.PinInputRes res = msg.RecvPinFinishNotification(mPinBuf);

				if (res == ArqInput.PinInputRes.PIN_ENTER) {
					mHandler.obtainMessage(1, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_BYPASS) {
					mHandler.obtainMessage(2, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_CANCEL) {
					mHandler.obtainMessage(3, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_TIMEOUT) {
					mHandler.obtainMessage(4, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_FAIL) {
					mHandler.obtainMessage(5, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_KEY_FAIL) {
					mHandler.obtainMessage(6, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_ENCRYPT_TIMES_EXCEED) {
					mHandler.obtainMessage(7, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_GET_FAIL) {
					mHandler.obtainMessage(8, -1, -1).sendToTarget();
				} else if (res == ArqInput.PinInputRes.PIN_KEY_NOT_SET) {
					mHandler.obtainMessage(9, -1, -1).sendToTarget();
				}

			}
		}
	};

}
