/*
 * Turns an Android Bitmap into the one-bit-per-pixel map that WtPrint sends, along with its width,
 * height and x position. imageSet draws the bitmap desaturated onto white (toGrayscale), scales it
 * by 1/minification (compressBitmap), records the scaled size and packs the pixels row by row
 * (Bitmap2Bytes). Until imageSet runs, getBitmap returns null and both sizes are 0. Each imageSet
 * call replaces all four values.
 */
package android.talmeria.arqII;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class WtPrintImageSet extends WtPrintContent {
	private int xsize;
	private int ysize;
	/**
	 * Packed map of ((xsize + 7) / 8) * ysize bytes.
	 */
	private byte[] mBitmap;
	/**
	 * Passed to printImage as the x position. It stays 0 unless imageSet sets it.
	 */
	private int xPos = 0;
	
	public WtPrintImageSet(){
		super(1);//构造函数指定图片对象
	}

	/**
	 * 压缩图片
	 * 
	 * @param bitmapOrg
	 *            原始位图
	 * @param minification
	 *            压缩比例 大于1 表示缩小 小于1 表示放大
	 */
	private Bitmap compressPic(Bitmap bitmapOrg, int minification) {
		// Uses integer division, so 385x201 at minification 2 becomes 192x100, with the source
		// stretched over that area on white. A minification of 0 throws ArithmeticException.
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();

		// 计算缩放后图片的长宽
		int newWidth = width / minification;
		int newHeight = height / minification;

		// 生成一定度的图片
		Bitmap targetBmp = Bitmap.createBitmap(newWidth, newHeight,
				Bitmap.Config.ARGB_8888);
		// 创建一块画布
		Canvas targetCanvas = new Canvas(targetBmp);
		// 画白色背影
		targetCanvas.drawColor(Color.WHITE);
		// 画部分位图到画布上
		targetCanvas.drawBitmap(bitmapOrg, new Rect(0, 0, width, height),
				new Rect(0, 0, newWidth, newHeight), null);

		return targetBmp;
	}

	/**
	 * The output keeps the input's width and height.
	 */
	public Bitmap toGrayscale(Bitmap bmpOriginal)

	{
		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();

		// RGB_565 carries no alpha channel, so transparent parts are drawn over white. Saturation
		// 0 removes colour before thresholding.
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayscale);
		c.drawColor(Color.WHITE);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal , 0, 0,paint);

		return bmpGrayscale;

	}

	/**
	 * 压缩图片
	 * 
	 * @param bitmap
	 * @param minification
	 */
	private Bitmap compressBitmap(Bitmap bitmap, float minification) {
		// Grayscale is applied at full size, before scaling.
		Bitmap bitmapOrg = toGrayscale(bitmap);
		int width = bitmapOrg.getWidth();
		int height = bitmapOrg.getHeight();
		// 缩放比例
		float newWidth = width / minification;
		float newHeight = height / minification;
		Log.i("WtPrintImageSet", String.format("width = %d,height = %d,newWidth = %f,newHeight = %f",width,height,newWidth,newHeight));
		// Both axes scale by 1/minification. With 2 the factor is 0.5, so 384x200 becomes 192x100.
		// With 0.5 the factor is 2 and each side doubles.
		float scaleWidth = newWidth / width;
		float scaleHeight = newHeight / height;
		Log.i("WtPrintImageSet", String.format("scaleWidth = %f,scaleHeight = %f",scaleWidth,scaleHeight));
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		 Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

		return resizedBitmap;
	}

	/**
	 * 将位图转化成1色图
	 * 
	 * @param bm
	 */
	private byte[] Bitmap2Bytes(Bitmap bm) {
		// Each row is padded to whole bytes. Width 100 gives (100 + 7) / 8 = 13 bytes per row, so
		// the map holds 13 * height bytes.
		int width = (bm.getWidth() + 7)/8;
		int height = bm.getHeight();
		byte [] map = new byte[width*height];
		for (int h = 0; h < bm.getHeight(); h++) {
			for (int w = 0; w < bm.getWidth(); w++) {
				int color = bm.getPixel(w, h);
				// A pixel counts as dark when any channel is below 128. A dark pixel w sets bit
				// 0x80 >> (w & 7) in byte w >> 3, with the leftmost pixel in the top bit: w = 10
				// sets 0x20 in byte 1.
				if (Color.blue(color) < 128 || Color.red(color) < 128
						|| Color.green(color) < 128) 
					map[h*width + (w >> 3)]  |= (0x80 >> (w & 0x7));
			}
		}
		return map;
	}

	/**
	 * 设置位图
	 * 
	 * @param xPos
	 * @param minification
	 * @param bitmap
	 */
	public void imageSet(int xPos,float minification, Bitmap bitmap) {
		this.xPos = xPos;
		// Zero or negative factors become 1, so compressBitmap never divides by zero or scales
		// negatively.
		if(minification <=0) minification = 1;
		Bitmap tmpBitmap = compressBitmap(bitmap, minification);
		xsize = tmpBitmap.getWidth();
		ysize = tmpBitmap.getHeight();
		mBitmap = Bitmap2Bytes(tmpBitmap);
		Log.i("WtPrintImageSet", String.format("%d,%d,%d",xsize,ysize,mBitmap.length));
	}

	/**
	 * 设置位图
	 * 
	 * @param xPos
	 * @param bitmap
	 */
	public void imageSet(int xPos, Bitmap bitmap) {
		// Same as the other imageSet with minification 1: grayscale and packing, with no change in
		// size.
		this.xPos = xPos;
		Bitmap tmpBitmap = compressBitmap(bitmap, 1);
		xsize = tmpBitmap.getWidth();
		ysize = tmpBitmap.getHeight();
		mBitmap = Bitmap2Bytes(tmpBitmap);
	}

	public int getXsize() {
		return xsize;
	}

	public int getYsize() {
		return ysize;
	}

	public byte[] getBitmap() {
		return mBitmap;
	}
	
	public int getXpos(){
		return xPos;
	}
}
