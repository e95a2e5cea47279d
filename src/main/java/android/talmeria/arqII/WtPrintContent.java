/*
 * Base for print entries: type 0 means text, other types mean images.
 */
package android.talmeria.arqII;

public class WtPrintContent {
	int mType;
	public WtPrintContent(int type) {
		mType = type;
	}
	
	public int getType(){
		return mType;
	}
}
