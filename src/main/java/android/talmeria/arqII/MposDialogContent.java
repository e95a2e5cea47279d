/*
 * Holds a dialog title and three text lines, each with an x coordinate; the fields are
 * package-private, so code in the same package can read them without getters.
 */
package android.talmeria.arqII;

public class MposDialogContent {
	int titleX = 0;
	String title = null;
		
	int line1X = 0;
	String line1 = null;
	
	int line2X = 0;
	String line2 = null;
	
	int line3X = 0;
	String line3 = null;
	
	public MposDialogContent() {		
	}
	
	/**
	 * Returns every position to 0 and every text to null, the same as a new instance.
	 */
	public void reset() {
		titleX = 0;
    	title = null;
    	
    	line1X = 0;
    	line1 = null;
    	
    	line2X = 0;
    	line2 = null;
    	
    	line3X = 0;
    	line3 = null;
	}
	
	public void setTitle(int x, String text) {
		titleX = x;
		title = text;
	}
	
	public void setLine1(int x, String text) {
		line1X = x;
		line1 = text;
	}
	
	public void setLine2(int x, String text) {
		line2X = x;
		line2 = text;
	}
	
	public void setLine3(int x, String text) {
		line3X = x;
		line3 = text;
	}
}
