package android.talmeria.arqII;

import android.util.Log;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Encodes bytes as a QR symbol and packs its modules as bits for the terminal.
 */
public class QrEncode {

	private static final String TAG = "QrEncode";

	private int mSymbleSize = 0;

	/**
	 * Returns the symbol's modules, row by row, one bit per module, low bit first, or null when
	 * the data cannot be encoded.
	 */
	public byte[] makeQR(byte[] code) {
		if(code == null) {
			return null;
		}
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// ISO-8859-1 keeps each byte as it is, in byte mode.
		hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
		ByteMatrix martix ;
		try {
			martix = Encoder.encode(new String(code, StandardCharsets.ISO_8859_1), ErrorCorrectionLevel.L, hints).getMatrix();
			mSymbleSize = martix.getWidth();
			int k = 0;
			int size = (martix.getHeight()*martix.getWidth() + 7) / 8;
			byte buf[] = new byte[size];
			// pack the matrix row by row, one bit per module, LSB first
			for(int i = 0; i < martix.getHeight(); i++) {
				for (int j = 0; j < martix.getWidth(); j++) {
					// ByteMatrix.get takes the column first, so j is x and i is y.
					if(martix.get(j , i) == 1) {
						buf[k/8] |= 1 << (k%8);
					}
					k++;
				}
			}

			return buf;

		} catch (WriterException e) {
			Log.e(TAG, "encode failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Modules per side of the last symbol made, 0 before any.
	 */
	public int getSymbleSize() {
		return mSymbleSize;
	}
}
