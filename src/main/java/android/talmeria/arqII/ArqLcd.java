/*
 * Drives an LCD on a remote device through the inherited sendRecvMessage. Each public method
 * builds a new ArqSimpleTransceiver, sets its timeout, appends any arguments as parameters and
 * sends them under command type CMD_TYPE_LCD with one function code. The results share one
 * convention: -1 when sendRecvMessage returns a negative value, 0 when the frame response code
 * equals LCD_SUCCESS, and -2 for any other response code. No state is kept between calls, so the
 * methods can be called in any order. lcdShowDesk is the one method that returns 0 without reading
 * the response code.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * 
 * @ClassName: ArqLcd 
 * @Description: Arq LCD Class is used to manage LCD. 
 * 
 */
public class ArqLcd extends ArqServerFunction {
	
	/**CMD类型:LCD*/
	private static final byte CMD_TYPE_LCD = (byte)0x01;
	/**CMD功能:LCD清屏*/
	private static final byte CMD_LCD_CLEAR = (byte)0x01;
	/**CMD功能:LCD反显*/
	private static final byte CMD_LCD_REVERSE = (byte)0x02;
	/**CMD功能:LCD背光*/
	private static final byte CMD_LCD_BACKLIGHT = (byte)0x03;
	/**CMD功能:LCD灰度控制*/
	private static final byte CMD_LCD_GRAY = (byte)0x04;
	/**CMD功能:LCD数值线*/
	private static final byte CMD_LCD_VLINE = (byte)0x05;
	/**CMD功能:LCD水平线*/
	private static final byte CMD_LCD_HLINE = (byte)0x06;
	/**CMD功能:LCD显示字符串*/
	private static final byte CMD_LCD_STRING = (byte)0x07;
	/**CMD功能:LCD显示图片*/
	private static final byte CMD_LCD_IMG = (byte)0x08;
	/**CMD功能:LCD显示信息对话框*/
	private static final byte CMD_LCD_DIALOG = (byte)0x09;
	/**CMD功能:LCD返回LCD桌面*/
	private static final byte CMD_LCD_DESK = (byte)0x0A;
	/**函数返回值:LCD函数正确执行*/
	private static final short LCD_SUCCESS = (short)0x00;

	/**
	 * The context and service go to ArqServerFunction, whose sendRecvMessage carries every request
	 * in this class.
	 */
	public ArqLcd(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 
	 * @Title: lcdClear
	 * @Description: 清屏
	 * @param 无
	 * @return int 错误码
	 * @throws 无
	 */
	public int lcdClear() {
		String TAG = "ArqLCD.lcdClear";
		int ret = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// The timeout is set before the request is sent; every LCD command uses the no-argument
		// form, while the magnetic-card read passes an explicit value.
		trans.setArqTimeOut();
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_LCD_CLEAR, trans);
		// A negative result means the exchange itself failed, so the response code is not read and
		// the caller gets -1.
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		// The device's response code is read only after a successful exchange; LCD_SUCCESS (0)
		// gives 0, and any other code gives -2.
		respond = trans.getFrameRespond();
		if(respond == LCD_SUCCESS){
			return 0;
		}else{
			Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
			return -2;
		}
	}

	/**
	 * 
	 * @Title: lcdReverse
	 * @Description: 设置LCD显示模式
	 * @param mode 显示模式 LCD_MODE_NORMAL LCD_MODE_REVERSE
	 * @return int 错误码
	 */
	public int lcdReverse(int mode) {
		String TAG = "ArqLCD.lcdReverse";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		// mode is narrowed to one byte, so only its low 8 bits reach the device; for example, 257
		// is sent as 1.
		trans.appendParameter((byte) mode);
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_LCD_REVERSE, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if(respond == LCD_SUCCESS){
			return 0;
		}else{
			return -2;
		}
	}

	/**
	 * 
	 * @Title: lcdBacklight
	 * @Description: 设置背光模式
	 * @param mode 背光模式 LCD_BACKLIGHT_ON LCD_BACKLIGHT_OFF
	 * @return int 错误码
	 */
	public int lcdBacklight(int mode) {
		String TAG = "ArqLCD.lcdBacklight";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		// As in lcdReverse, only the low byte of mode is sent.
		trans.appendParameter((byte) mode);
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_LCD_BACKLIGHT, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if(respond == LCD_SUCCESS){
			return 0;
		}else{
			return -2;
		}
	}
	
	/**
	 * 
	 * @Title: lcdGrayCtrl
	 * @Description: 设置灰度
	 * @param gary 灰度级别
	 * @return int 错误码
	 */
	public int lcdGrayCtrl(int gary) {
		String TAG = "ArqLCD.lcdGaryCtrl";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		// The gray level is sent as a single byte, so values outside 0 to 255 lose their upper
		// bits.
		trans.appendParameter((byte) gary);
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_LCD_GRAY, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if(respond == LCD_SUCCESS){
			return 0;
		}else{
			return -2;
		}
	}	
	
	/**
	 * 
	 * @Title: lcdVline
	 * @Description: 画数值线
	 * @param x 坐标
	 * @param y 坐标
	 * @param h 坐标
	 * @return int 错误码
	 */
	public int lcdVline(int x, int y, int h) {
		String TAG = "ArqLCD.lcdVline";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		// Each of x, y and h is cast to one byte, so a coordinate above 255 wraps; for example, x
		// = 300 is sent as 44. The order of the appends sets the order of the parameters in the
		// frame.
		trans.appendParameter((byte) x);
		trans.appendParameter((byte) y);
		trans.appendParameter((byte) h);
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_LCD_VLINE, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if(respond == LCD_SUCCESS){
			return 0;
		}else{
			return -2;
		}
	}

	/**
	 * 
	 * @Title: lcdHline
	 * @Description: 画水平线
	 * @param x 坐标
	 * @param y 坐标
	 * @param w 坐标
	 * @return int 错误码
	 */
	public int lcdHline(int x, int y, int w) {
		String TAG = "ArqLCD.lcdHline";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		// These follow the same one-byte-per-value rule as lcdVline, with width in place of
		// height.
		trans.appendParameter((byte) x);
		trans.appendParameter((byte) y);
		trans.appendParameter((byte) w);
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_LCD_HLINE, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if(respond == LCD_SUCCESS){
			return 0;
		}else{
			return -2;
		}
	}

	/**
	 * 
	 * @Title: lcdString
	 * @Description: 显示字符串
	 * @param x 字符串显示开始X坐标
	 * @param y 字符串显示开始Y坐标
	 * @param data 字符串
	 * @return int 错误码
	 */
	public int lcdString(int x, int y, String data) {
		String TAG = "ArqLCD.lcdString";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		trans.appendParameter((byte) x);
		trans.appendParameter((byte) y);
		// A null string still sends a length field, set to zero, and no text bytes.
		if(data == null){
			trans.appendParameterDec2Bcd(0, 2);
		}else{
			try {
				// The length is the GBK byte count, not the character count, and is written with
				// appendParameterDec2Bcd at width 2. For example, "AB中" is 4 GBK bytes (one for
				// each ASCII character and two for the Chinese one), so 4 goes ahead of those 4
				// bytes.
				trans.appendParameterDec2Bcd(data.getBytes("GBK").length, 2);
				trans.appendParameter(data.getBytes("GBK"), data.getBytes("GBK").length);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_LCD_STRING, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if(respond == LCD_SUCCESS){
			return 0;
		}else{
			return -2;
		}
	}

	/**
	 * 
	 * @Title: lcdImg
	 * @Description: 显示图片
	 * @param x 图片显示x坐标
	 * @param y 图片显示y坐标
	 * @param w 图片显示宽度
	 * @param h 图片显示高度
	 * @param img 图片数据
	 * @return int 错误码
	 */
	public int lcdImg(int x, int y, int w, int h, byte[] img) {
		String TAG = "ArqLCD.lcdString";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		// Position and size each take one byte, so values above 255 wrap like the line
		// coordinates.
		trans.appendParameter((byte) x);
		trans.appendParameter((byte) y);
		trans.appendParameter((byte) w);
		trans.appendParameter((byte) h);
		// A null image sends a zero length and no data, the same as a null string in lcdString.
		if(img == null){
			trans.appendParameterDec2Bcd(0, 2);
		}else{
			// The length is always the whole array, so every byte of img is sent.
			trans.appendParameterDec2Bcd(img.length, 2);
			trans.appendParameter(img, img.length);
		}
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_LCD_IMG, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if(respond == LCD_SUCCESS){
			return 0;
		}else{
			return -2;
		}
	}
	
	/**
	 * 
	 * @Title: lcdShowDialog
	 * @Description: 显示对话框
	 * @param content 对话框内容
	 * @return int 错误码
	 */
	public int lcdShowDialog(MposDialogContent content) {
		String TAG = "ArqLCD.lcdShowDialog";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		byte[] msg = null;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		// content must be non-null, because its fields are read without a check. Each of the four
		// texts is written as an x-position byte, then a one-byte GBK length, then the bytes; a
		// null text writes only a zero length byte. Unlike lcdString, the length here is a raw
		// byte, not BCD, so a text longer than 255 GBK bytes wraps; for example, 300 bytes gives a
		// length byte of 44.
		trans.appendParameter((byte) content.titleX);
		if(content.title == null){
			trans.appendParameter((byte) 0);
		}else{
			try {
				msg = content.title.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// msg is reused for every text field and always holds the bytes of the field being
			// written.
			trans.appendParameter((byte) msg.length);
			trans.appendParameter(msg, msg.length);
		}
		// The first body line follows the title with the same position, length and bytes pattern.
		trans.appendParameter((byte) content.line1X);
		if(content.line1 == null){
			trans.appendParameter((byte) 0);
		}else{
			try {
				msg = content.line1.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			trans.appendParameter((byte) msg.length);
			trans.appendParameter(msg, msg.length);
		}
		// The second and third lines repeat the pattern, so the frame always holds four position
		// bytes.
		trans.appendParameter((byte) content.line2X);
		if(content.line2 == null){
			trans.appendParameter((byte) 0);
		}else{
			try {
				msg = content.line2.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			trans.appendParameter((byte) msg.length);
			trans.appendParameter(msg, msg.length);
		}
		trans.appendParameter((byte) content.line3X);
		if(content.line3 == null){
			trans.appendParameter((byte) 0);
		}else{
			try {
				msg = content.line3.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			trans.appendParameter((byte) msg.length);
			trans.appendParameter(msg, msg.length);
		}
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_LCD_DIALOG, trans);
		if(ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if(respond == LCD_SUCCESS){
			return 0;
		}else{
			return -2;
		}
	}

	/**
	 * 
	 * @Title: lcdShowDesk
	 * @Description: 返回到桌面
	 * @param 无
	 * @return int 错误码
	 */
	public int lcdShowDesk() {
		String TAG = "ArqLCD.lcdShowDesk";
		int ret = 0;
		int msglen = 0;
		short respond = 0;
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// This request appends no parameters; the function code alone selects the desk screen.
		trans.setArqTimeOut();
		/**请求Arq*/
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_LCD_DESK, trans);
		// Only the exchange result is checked; any non-negative ret returns 0, whatever response
		// code the device sent.
		if(ret < 0){
			Log.e(TAG, "IO Error! ret = " + ret);
			return -1;
		}
		
		return 0;
	}
}
