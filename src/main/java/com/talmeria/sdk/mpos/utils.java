package com.talmeria.sdk.mpos;

import android.talmeria.arqII.ArqConverts;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hex and time helpers for the tasks.
 */
public class utils {

	/**
	 * Local time as yyyyMMddHHmmss.
	 */
	public static String getCurrTime(){
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * Hex text to bytes; null for null, so an absent key slot is skipped.
	 */
	public static byte[] hexStr2HexByte(String s){
		if(s == null){
			return null;
		}
		return ArqConverts.hexStr2HexByte(s);
	}

	/**
	 * Upper-case hex; null for null, as for an absent track.
	 */
	public static String hexByte2HexStr(byte[] b){
		if(b == null){
			return null;
		}
		return hexByte2HexStr(b, 0, b.length);
	}

	public static String hexByte2HexStr(byte[] b, int off, int len){
		return ArqConverts.bytesToHexString(b, off, len);
	}

	public static byte[] subBytes(byte[] src, int off, int len){
		return ArqConverts.subBytes(src, off, len);
	}
}
