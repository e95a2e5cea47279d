/*
 * Plain holder for IC card data; package code sets the fields directly and callers read them
 * through getters.
 */
package com.talmeria.sdk.mpos;

public class IccInfo {
	
	String pan;
	String appExpireDate;
	String cardSn;
	byte[] pin;
	byte[] track2;
	
	public String getPan() {
		return pan;
	}
	public String getAppExpireDate() {
		return appExpireDate;
	}
	public String getCardSn() {
		return cardSn;
	}
	public byte[] getPin() {
		return pin;
	}
	public byte[] getTrack2() {
		return track2;
	}	 
	
	
}
