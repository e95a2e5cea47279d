/*
 * Holds one text entry and the settings WtPrint sends before it: two fonts, underline and three
 * spacing values. Defaults are font 1, no underline and zero spacing. The getters are protected,
 * so only this package and subclasses read them.
 */
package android.talmeria.arqII;

public class WtPrintStringSet extends WtPrintContent{
	/**
	 * Must be set before printing, because WtPrint calls length() on it.
	 */
	private String data;
	private int hzFont = 1;
	private int ascFont = 1;
	private int border = 0;
	private int column = 0;
	private int row = 0;
	private boolean isUnderline = false;
	
	public WtPrintStringSet(){
		super(0);//构造函数指定字符串对象
	}
	
	public void setHzFont(int hzFont){
		this.hzFont = hzFont;
	}
	
	protected int getHzFont(){
		return hzFont;
	}
	
	public void setAscFont(int ascFont){
		this.ascFont = ascFont;
	}
	
	protected int getAscFont(){
		return ascFont;
	}
	
	public void setBorder(int border){
		this.border = border;
	}
	
	protected int getBorder(){
		return border;
	}
	
	public void setColumn(int column){
		this.column = column;
	}
	
	protected int getColumn(){
		return column;
	}
	
	public void setRow(int row){
		this.row = row;
	}
	
	protected int getRow(){
		return row;
	}
	
	public void setIsUnderline(boolean isUnderline){
		this.isUnderline = isUnderline;
	}
	
	protected boolean getIsUnderline(){
		return isUnderline;
	}
	
	public void setData(String data){
		this.data = data;
	}
	
	protected  String getData(){
		return data;
	}
}
