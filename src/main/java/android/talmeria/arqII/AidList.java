package android.talmeria.arqII;

/**
 * AIDs from a device frame, each kept as a hex string.
 */
public class AidList {

	private String[] aidList = null;
	private int mAidNum = 0x00;

	public AidList() {

	}

	/**
	 * Layout at vp: a count byte, then for each AID a length byte and that many bytes turned to
	 * hex.
	 */
	protected void setAidList(byte[] p, int vp) {

		int offset = vp;
		int len = 0;

		this.mAidNum = p[offset++] & 0xff;

		this.aidList = new String[this.mAidNum];
		for (int i = 0; i < this.mAidNum; i++) {
			len = p[offset++] & 0xff;
			this.aidList[i] = ArqConverts.bytesToHexString(p, offset, len);
			offset += len;
		}
	}

	public int getAidNum() {
		return this.mAidNum;
	}

	public String getAid(int index) {
		if (index >= this.mAidNum)
			return null;
		return this.aidList[index];
	}
}
