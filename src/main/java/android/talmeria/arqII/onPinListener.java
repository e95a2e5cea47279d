package android.talmeria.arqII;

public interface onPinListener {
	/**
	 * Reported through onError together with a message and a code.
	 */
	public static enum ERR_STATE {
		STATE_PIN_QUIT, STATE_PIN_BYPASS, STATE_PIN_TIMEOUT,STATE_PIN_FAIL
	}

	/**
	 * @param data
	 *            密钥密文
	 */
	void onGetPinData(byte[] data);

	/**
	 * 
	 * @param state
	 *            错误状态
	 * @param msg
	 *            错误信息
	 * @param error
	 *            错误代码
	 */
	void onError(ERR_STATE state, String msg, int error);
}
