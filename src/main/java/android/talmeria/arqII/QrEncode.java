package android.talmeria.arqII;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;

/**
 * Encodes bytes as a QR matrix and packs its modules as bits for the terminal.
 */
public class QrEncode {

	private int mSymbleSize = 0;

	/**
	 * The bytes are encoded as ISO-8859-1 text, so each byte stays as it is.
	 */
	public byte[] makeQR(byte[] code) {
		if(code == null) {
			return null;
		}
		QRCodeWriter writer = new QRCodeWriter();
		BitMatrix martix ;
		try {
			// Packs the matrix row by row, one bit per module, starting from the low bit. A 64x64
			// matrix is 4096 bits, so size = (4096 + 7) / 8 = 512 bytes.
			martix = writer.encode(new String(code, StandardCharsets.ISO_8859_1), BarcodeFormat.QR_CODE, 64, 64);
			mSymbleSize = martix.getWidth();
			int k = 0;
			int size = (martix.getHeight()*martix.getWidth() + 7) / 8;
			byte buf[] = new byte[size];
			// pack the matrix row by row, one bit per module, LSB first
			for(int i = 0; i < martix.getHeight(); i++) {
				for (int j = 0; j < martix.getWidth(); j++) {
					// BitMatrix.get takes the column first, so j is x and i is y.
					if(martix.get(j , i)) {
						buf[k/8] |= 1 << (k%8);
					}
					k++;
				}
			}

			return buf;

		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Width of the last matrix made, 0 before any.
	 */
	public int getSymbleSize() {
		return mSymbleSize;
	}
}
