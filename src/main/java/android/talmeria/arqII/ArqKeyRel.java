/*
 * Wraps each key-management request to the device in its own ArqSimpleTransceiver. Each public
 * method checks its arguments, sets a timeout and appends one-byte parameters or byte blocks. It
 * then sends the request through the inherited sendRecvMessage under the type byte CMD_TYPE_KEYREL
 * with a per-method subcommand byte, and maps the 16-bit frame response to small integer codes. No
 * mutable state is shared: the fields are static constants and every call builds a fresh
 * transceiver, so a failed argument check returns before anything is sent. The meaning of each
 * negative code differs per method; for example, a bad group id is -3 in clearSpeKeyGroup but -4
 * in importMainKeyGroup.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

public class ArqKeyRel extends ArqServerFunction {
	
	/**
	 * Subcommand bytes passed with CMD_TYPE_KEYREL as the second argument of sendRecvMessage, one
	 * per public request.
	 */
	private static final byte CMD_TYPE_KEYREL = 0x0A;
	private static final byte CMD_CLEAR_ALL_KEYGRPS = 0x01;
	private static final byte CMD_CLEAR_SPE_KEYGRP = 0x02;
	private static final byte CMD_IMPORT_MAIN_KEYGRP = 0x03;
	private static final byte CMD_IMPORT_WORK_KEYGRP = 0x04;
	private static final byte CMD_SET_CURRENT_KEYGRP = 0x05;
	private static final byte CMD_GET_CURRENT_KEYGRP = 0x06;
	private static final byte CMD_GET_KEYGRP_STATUS = 0x07;
	private static final byte CMD_GET_KEY_INJECTION = 0x08;
	private static final byte CMD_GET_CRL_INJECTION = 0x09;
	private static final byte CMD_IMPORT_DUKPT_KEYGRP = 0x0A;
	private static final byte CMD_GET_KSN = 0x0B;

	/**
	 * Frame response codes compared against getFrameRespond(); each method maps the ones it knows
	 * to its own negative return value and treats any other code as unknown.
	 */
	private static final short KEYREL_SUCCESS = 0x0000;
	private static final short KEYREL_INVALID_KEY_TYPE = (short) 0x0A01;
	private static final short KEYREL_INVALID_KEY_GRPID = (short) 0x0A02;
	private static final short KEYREL_INVALID_WKEY_TYPE = (short) 0x0A03;
	private static final short KEYREL_INVALID_KEY_LENGTH = (short) 0x0A04;
	private static final short KEYREL_INVALID_KEY_INJECTION = (short) 0x0A05;
	private static final short KEYREL_INVALID_CRL_INJECTION = (short) 0x0A06;
	private static final short Key_Not_Exist = (short) 0x0A07;
	private static final short Current_KeyGroup_NotSet = (short) 0x0A08;

	/**
	 * The context and service go to ArqServerFunction, which supplies sendRecvMessage used by
	 * every method below.
	 */
	public ArqKeyRel(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}
	/**
	 * Clear all key groups
	 * @return 0: success
	 * <br />-1: IO error
	 * <br />-2: Unknown error
	 */
	public int clearAllKeyGroups(){
		String TAG = "ArqKeyRel.clearAllKeyGroups";
		
		int ret = 0;		// device return
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
	
		// Uses the default timeout; only the two injection methods pass an explicit value.
		trans.setArqTimeOut();
	
		// No parameters are appended, so the request carries only the type and subcommand bytes.
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_CLEAR_ALL_KEYGRPS, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		// Here the frame response is read without check83TypeRespond, so every response other than
		// KEYREL_SUCCESS ends as -2.
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "clear all key group success.");
			return 0;
		}
		
		Log.e(TAG, "unknown error: respond = " + respond);	
		return -2;
	}
	
	/**
	 * Clear specified key group according to KEYFILE_TYPE and KEYGROUP_ID
	 * @param fid KeyFile type
	 * @param gid KeyGroup ID
	 * @return: 0: success
	 * <br />-1: IO error
	 * <br />-2: KEYTYPE Wrong
	 * <br />-3: KEYGROUP Wrong
	 * <br />-4: Unknown error
	 */
	public int clearSpeKeyGroup(int fid, int gid){
		String TAG = "ArqKeyRel.clearSpeKeyGroup";
		
		int ret = 0;		// device return
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		
		// The (byte) casts keep only the low 8 bits, so fid 300 is sent as 44; fid goes first,
		// then gid.
		trans.appendParameter((byte) fid);
		trans.appendParameter((byte) gid);
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_CLEAR_SPE_KEYGRP, trans);
		if (ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		// Any nonzero value from check83TypeRespond is returned unchanged, so callers can see
		// codes besides the -1 to -4 documented above.
		ret = trans.check83TypeRespond();
		if (ret != 0)
			return ret;		
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS){
			Log.i(TAG, "clear specified key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE){
			Log.e(TAG, "invalid key type.");
			return -2;
		} else if (respond == KEYREL_INVALID_KEY_GRPID){
			Log.e(TAG, "invalid key group id.");
			return -3;
		}
		
		Log.e(TAG, "unknown error: respond = " + respond);	
		return -4;
	}
	/**
	 * Import a MAIN key group
	 * @param fid KeyFile type
	 * @param gid KeyGroup ID
	 * @param keybuf 
	 * @param keylen: 8, 16
	 * @param verbuf : NULL or keyVerBuf
	 * @param verlen : 0 or 4
	 * @param valbuf : NULL or keyValidate time 
	 * @return <0: Fail
	 * 0: Success
	 * <br />-6: UnknowError
	 */
	public int importMainKeyGroup(int fid, int gid, byte[] keybuf, int keylen, byte[] verbuf, int verlen, byte[] valbuf){
		String TAG = "ArqKeyRel.importMainKeyGroup";

		int ret = 0;		// return
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		// All argument checks run before the transceiver is filled, and each failure returns -2,
		// the same value later used by no device response in this method.
		if ((keylen != 8) && (keylen != 16)){
			Log.e(TAG, "bad args: keylen = " + keylen);
			return -2;
		}
		if ((keybuf == null) || (keybuf.length < keylen)){        
			if (keybuf == null) {
	            Log.e(TAG, "Bad args: keybuf == null.");
	        } else {
			    Log.e(TAG, "bad args: keylen = " + keylen + "; keybuf.length = " + keybuf.length);
	        }
		    return -2;
		}
		// A null verbuf is allowed, and verlen is then ignored; when verbuf is given it must hold
		// at least verlen bytes.
		if ((verbuf != null) && (verbuf.length < verlen)){
			Log.e(TAG, "bad args: verlen = " + verlen +"; verbuf.length = "+ verbuf.length); 
			return -2;
		}
		// valbuf, when given, must hold at least 4 bytes, because exactly 4 of them are appended
		// after the verification block.
		if ((valbuf != null)&&(valbuf.length < 4)) {
			Log.e(TAG, "Bad args: valbuf.length = " + valbuf.length);
			return -2;
		}
		// Verification data needs the 4 valbuf bytes that follow it in the request, so a null
		// valbuf is rejected only in that case.
		if ((valbuf == null) && (verbuf != null) && (verlen > 0)) {
			Log.e(TAG, "Bad args: valbuf == null with verification data.");
			return -2;
		}
		
		// The request is built in this order: fid, gid, keylen, keylen bytes of keybuf, then
		// either verlen, verlen bytes of verbuf and 4 bytes of valbuf, or a single 0x00 marking no
		// verification data. For example, keylen 16 with verlen 4 appends fid, gid, 16, the key,
		// 4, the check bytes and the 4 validity bytes.
		trans.setArqTimeOut();
		trans.appendParameter((byte) fid);
		trans.appendParameter((byte) gid);
		trans.appendParameter((byte) keylen);
		// keylen, not keybuf.length, is passed as the count, so a longer keybuf is accepted.
		trans.appendParameter(keybuf, keylen);
		if ((verbuf != null) && (verlen > 0)) {
			trans.appendParameter((byte) verlen);
			trans.appendParameter(verbuf, verlen);
			trans.appendParameter(valbuf, 4);
		} else {
			trans.appendParameter((byte) 0x00);
		}
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_IMPORT_MAIN_KEYGRP, trans);
		if (ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		
		// Device errors map to -3 to -5 here, since -2 is already taken by the argument checks
		// above.
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS){
			Log.i(TAG, "import main key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE){
			Log.e(TAG, "invalid key type.");
			return -3;
		} else if (respond == KEYREL_INVALID_KEY_GRPID){
			Log.e(TAG, "invalid key group id.");
			return -4;
		} else if (respond == KEYREL_INVALID_KEY_LENGTH){
			Log.e(TAG, "invalid key length.");
			return -5;
		}
		
		
		
		// With %04x a short prints as an unsigned 16-bit value, so 0x0A07 logs as "0a07", where
		// the other methods log it in decimal as 2567.
		Log.e(TAG, String.format("unknown error: respond = %04x", respond));	
		return -6;
	}
	
	/**
	 * Import a WORKKEY key group
	 * @param fid KeyFile type
	 * @param gid KeyGroup ID
	 * @param wktype Work KeyType
	 * @param keybuf 
	 * @param keylen: 8, 16
	 * @param verbuf : NULL or keyVerBuf
	 * @param verlen : 0 or 4
	 * @param valbuf : NULL or keyValidateTime
	 * @return
	 * -7: UnKnown error
	 */
	public int importWorkKeyGroup(int fid, int gid, int wktype, byte[] keybuf, int keylen, byte[] verbuf, int verlen, byte[] valbuf){
		String TAG = "ArqKeyRel.importWorkKeyGroup";

		int ret = 0;		// return
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// Same argument rules as importMainKeyGroup, all returning -2.
		if ((keylen != 8) && (keylen != 16)){
			Log.e(TAG, "bad args: keyLen = " + keylen);
			return -2;
		}
		if ((keybuf == null) || (keybuf.length < keylen)){  
	        if (keybuf == null) {
	            Log.e(TAG, "Bad args: keybuf == null");
	        } else {
	            Log.e(TAG, "bad args: keyLen = " + keylen + "; keybuf.length = " + keybuf.length);
	        }
			return -2;
		}
		if ((verbuf != null)&&(verbuf.length < verlen)){ 
			Log.e(TAG, "bad args: verlen = " + verlen +"; verbuf.length = "+ verbuf.length); 
			return -2;
		}
		if ((valbuf != null)&&(valbuf.length < 4)) {
			Log.e(TAG, "Bad args: valbuf.length = " + valbuf.length);
			return -2;
		}
		if ((valbuf == null) && (verbuf != null) && (verlen > 0)) {
			Log.e(TAG, "Bad args: valbuf == null with verification data.");
			return -2;
		}
		
		trans.setArqTimeOut();
		
		trans.appendParameter((byte) fid);
		trans.appendParameter((byte) gid);
		// The work key type byte sits between gid and keylen; otherwise the layout matches the
		// main key request.
		trans.appendParameter((byte) wktype);
		trans.appendParameter((byte) keylen);
		trans.appendParameter(keybuf, keylen);
		if ((verbuf != null) && (verlen > 0)) {
			trans.appendParameter((byte) verlen);
			trans.appendParameter(verbuf, verlen);
			trans.appendParameter(valbuf, 4);
		} else {
			trans.appendParameter((byte) 0x00);
		}
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_IMPORT_WORK_KEYGRP, trans);
		if (ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0)
			return ret;		
		
		// One more device error than the main key import, so the codes run -3 to -6 and the
		// fallback is -7.
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS){
			Log.i(TAG, "import WORK key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE){
			Log.e(TAG, "invalid key type.");
			return -3;
		} else if (respond == KEYREL_INVALID_KEY_GRPID){
			Log.e(TAG, "invalid key group id.");
			return -4;
		} else if (respond == KEYREL_INVALID_WKEY_TYPE){
			Log.e(TAG, "invalid Work key type.");
			return -5;
		} else if (respond == KEYREL_INVALID_KEY_LENGTH){
			Log.e(TAG, "invalid key length.");
			return -6;
		}
	
		Log.e(TAG, "unknown error: respond = " + respond);
		return -7;
	}
	
	/**
	 * Set current keyGroup.
	 * @param fid KeyFile type
	 * @param gid KeyGroup ID
	 * @return 
	 * -4: UnKnown error
	 */
	public int setCurKeyGroup(int fid, int gid){
		String TAG = "ArqKeyRel.setCurKeyGroup";
		
		int ret = 0;		// return
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut();
		
		// Same two-byte payload as clearSpeKeyGroup, with a different subcommand.
		trans.appendParameter((byte) fid);
		trans.appendParameter((byte) gid);
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_SET_CURRENT_KEYGRP, trans);
		if (ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0)
			return ret;		
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS){
			Log.i(TAG, "set current key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE){
			Log.e(TAG, "invalid key type.");
			return -2;
		} else if (respond == KEYREL_INVALID_KEY_GRPID){
			Log.e(TAG, "invalid key group id.");
			return -3;
		}
		
		Log.e(TAG, "unknown error: respond = " + respond);
		return -4;
	}
	
	/**
	 * Get current working keyGroup
	 * @param retbuf buffer to store the return parameters (2 bytes)
	 * @return 
	 * <br />-3: UnKnown error
	 */
	public int getCurKeyGroup(byte[] retbuf){
		String TAG = "ArqKeyRel.getCurKeyGroup";
		
		int ret = 0;		// return
		int msglen = 0;
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// retbuf must hold 2 bytes for the reply.
		if ((retbuf == null)? true:(retbuf.length < 2)){
			if (retbuf == null) {
				Log.e(TAG, "Bad args: retbuf == null.");
			} else {
			    Log.e(TAG, "Bad args: retbuf.length = " + retbuf.length + " < 2");
			}
		    return -2;
		}
		
		trans.setArqTimeOut();
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_CURRENT_KEYGRP, trans);
		if (ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0)
			return ret;		
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS){
			// Success needs both a reply of exactly 2 data bytes and getFrameData reporting 2
			// copied; any other length falls through to -3 even though the response code was
			// success.
			msglen = trans.getFrameDataLen(); 
			if ( msglen == 2){
				ret = trans.getFrameData(retbuf, 0, 2);
				if (ret == 2){
					return 0;
				}
			} else {
				Log.e(TAG, "Got Frame data length failed.");
			}
		} 
		
		// -3 covers both a non-success response and a success reply of the wrong size; ret in the
		// log tells them apart.
		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);		
		return -3;
	}
	
	/**
	 * GetKeyGroupStatus
	 * @param fid KeyFile type
	 * @param gid KeyGroup ID
	 * @param stabuf buffer to store the return parameters (1 byte)
	 * @return -4: invalid key group id.
	 * <br />-5: UnKnown error
	 */
	public int getKeyGroupStatus(int fid, int gid, byte[] stabuf){
		String TAG = "ArqKeyRel.getKeyGroupStatus";
		
		int ret = 0;		// return
		int msglen = 0;
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// Only null is rejected here.
		if (stabuf == null) {
			Log.e(TAG, "Bad args: stabuf == null.");
		    return -2;
		}
		
		trans.setArqTimeOut();
		
		trans.appendParameter((byte) fid);
		trans.appendParameter((byte) gid);
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_KEYGRP_STATUS, trans);
		if (ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0)
			return ret;		
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS){
			msglen = trans.getFrameDataLen(); 
			// The reply must carry exactly 1 status byte; otherwise control falls through to -5.
			if ( msglen == 1){
				ret = trans.getFrameData(stabuf, 0, 1);
				if (ret == 1){
					return 0;
				}
			} else {
				Log.e(TAG, "Got frame data length = " + msglen + "!= 1");
			}
		} else if (respond == KEYREL_INVALID_KEY_TYPE){
			Log.e(TAG, "invalid key type.");
			return -3;
		} else if (respond == KEYREL_INVALID_KEY_GRPID){
			Log.e(TAG, "invalid key group id.");
			return -4;
		}

		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);		
		return -5;
	}
	
	public int keyInjection(){
		String TAG = "ArqKeyRel.keyInjection";
		
		int ret = 0;		// device return
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// An explicit timeout of 90000 is passed instead of the default used elsewhere in this
		// class.
		trans.setArqTimeOut(90000);
	
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_KEY_INJECTION, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		// The response code is read straight after the exchange, with no check83TypeRespond step.
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "clear all key group success.");
			// On success the 4 data bytes go through bcd2Dec and the cast result is returned, so
			// success here is that number, not 0.
			byte[] out = new byte[4];
			trans.getFrameData(out, 0, 4);
			return (int) ArqConverts.bcd2Dec(out, 0, 4);
		}
		if (respond == KEYREL_INVALID_KEY_INJECTION){
			Log.e(TAG, "Key Inject Fail");	
			return -2;
		}
		
		Log.e(TAG, "unknown error: respond = " + respond);	
		return -3;
	}
	
	/**
	 * Same exchange as keyInjection, but with the CRL subcommand and KEYREL_INVALID_CRL_INJECTION
	 * as the mapped failure.
	 */
	public int crlInjection(){
		String TAG = "ArqKeyRel.keyInjection";
		
		int ret = 0;		// device return
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		trans.setArqTimeOut(90000);
	
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_CRL_INJECTION, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS) {
			Log.i(TAG, "clear all key group success.");
			byte[] out = new byte[4];
			trans.getFrameData(out, 0, 4);
			// Same 4-byte conversion as keyInjection; any other response code ends as -2 or -3.
			return (int) ArqConverts.bcd2Dec(out, 0, 4);
		}
		if (respond == KEYREL_INVALID_CRL_INJECTION){
			Log.e(TAG, "Crl Inject Fail");	
			return -2;
		}
		
		Log.e(TAG, "unknown error: respond = " + respond);	
		return -3;
	}
	
	
	
	/**
	 * Sends a DUKPT key group given as hex strings; unlike the other imports there is no fid, and
	 * each block is converted with hexStr2HexByte and sent as a length byte followed by the bytes.
	 */
	public int importDukptKeyGroup(int gid, String keybuf, String checkData, String checkValue, String ksn, String ksnCheckData, String ksnCheckValue) {
		String TAG = "ArqKeyRel.importDukptKeyGroup";
		
		Log.i(TAG,"enter into importDukptKeyGroup");
		
		int ret = 0;		// return
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		if (keybuf == null){
		    Log.e(TAG, "Bad args: keybuf == null");
		    return -2;
		}
		// The key string must be 16 or 32 characters long.
		if (keybuf.length() != 16 &&  keybuf.length() != 32){
			Log.e(TAG, "bad args: keyLen = " + keybuf.length());
			return -2;
		}
		
		// ksn is only checked for null; its converted length is sent as given.
		if (ksn == null){  
		    Log.e(TAG, "Bad args: ksn == null");
		    return -2;
		}

		Log.i(TAG,"111111111");
		
		trans.setArqTimeOut();
		trans.appendParameter((byte) gid);
		
		byte[] bcd = ArqConverts.hexStr2HexByte(keybuf);	
		// The length prefix is the converted array length cast to a byte.
		trans.appendParameter((byte) bcd.length);
		trans.appendParameter(bcd, bcd.length);
		
		// The checkData block is appended before checkValue is validated; a -2 return here drops
		// the transceiver before sendRecvMessage, so nothing is sent.
		if (checkData != null){
			
			 bcd = ArqConverts.hexStr2HexByte(checkData);
			 trans.appendParameter((byte) bcd.length);
			 trans.appendParameter(bcd, bcd.length);	
			 
			 if (checkValue == null){
				    Log.e(TAG, "Bad args: checkValue == null");
				    return -2;
				}
			 bcd = ArqConverts.hexStr2HexByte(checkValue);
			 
			 if (bcd.length < 4) {
					Log.e(TAG, "Bad args: checkValue.length < 4");
					return -2;
				}
			 
			 // Only the first 4 bytes of the converted checkValue are appended, and there is no
			 // length byte before them.
			 trans.appendParameter(bcd, 4);		
			
		} else {
			// A single 0x00 marks absent check data, as in the other imports.
			trans.appendParameter((byte) 0x00);
		}
		
		Log.i(TAG,"222222");
		
		bcd = ArqConverts.hexStr2HexByte(ksn);	
		trans.appendParameter((byte) bcd.length);
		trans.appendParameter(bcd, bcd.length);
		
		// Same optional check block as for the key, applied to the KSN.
		if (ksnCheckData != null){
			
			 bcd = ArqConverts.hexStr2HexByte(ksnCheckData);
			 trans.appendParameter((byte) bcd.length);
			 trans.appendParameter(bcd, bcd.length);	
			 
			 if (ksnCheckValue == null){
				    Log.e(TAG, "Bad args: checkValue == null");
				    return -2;
				}
			 bcd = ArqConverts.hexStr2HexByte(ksnCheckValue);
			 
			 if (bcd.length < 4) {
					Log.e(TAG, "Bad args: checkValue.length < 4");
					return -2;
				}
			 
			 trans.appendParameter(bcd, 4);		
			
		} else {
			trans.appendParameter((byte) 0x00);
		}
		
		Log.i(TAG,"33333");
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_IMPORT_DUKPT_KEYGRP, trans);
		if (ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0)
			return ret;		
		
		// Uses the same response mapping as importWorkKeyGroup, ending in -7 for unknown codes.
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS){
			Log.i(TAG, "import WORK key group success.");
			return 0;
		} else if (respond == KEYREL_INVALID_KEY_TYPE){
			Log.e(TAG, "invalid key type.");
			return -3;
		} else if (respond == KEYREL_INVALID_KEY_GRPID){
			Log.e(TAG, "invalid key group id.");
			return -4;
		} else if (respond == KEYREL_INVALID_WKEY_TYPE){
			Log.e(TAG, "invalid Work key type.");
			return -5;
		} else if (respond == KEYREL_INVALID_KEY_LENGTH){
			Log.e(TAG, "invalid key length.");
			return -6;
		}
	
		Log.e(TAG, "unknown error: respond = " + respond);
		return -7;
	}
	
	public int getCurrKsn(byte[] ksn) {
		String TAG = "ArqKeyRel.getCurKeyGroup";
		
		int ret = 0;		// return
		int msglen = 0;
		short respond = 0;	// Frame respond
		
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();
		
		// At least one byte is required. The first frame byte is skipped and the rest is copied
		// from ksn[0], so the buffer must hold msglen - 1 bytes.
		if ((ksn == null)? true:(ksn.length < 1)){
			if (ksn == null) {
				Log.e(TAG, "Bad args: retbuf == null.");
			} else {
			    Log.e(TAG, "Bad args: retbuf.length = " + ksn.length + " < 1");
			}
		    return -2;
		}
		
		trans.setArqTimeOut();
		
		ret = sendRecvMessage(CMD_TYPE_KEYREL, CMD_GET_KSN, trans);
		if (ret < 0){
			Log.e(TAG, "IO Error!");
			return -1;
		}
		
		ret = trans.check83TypeRespond();
		if (ret != 0)
			return ret;		
		
		respond = trans.getFrameRespond();
		if (respond == KEYREL_SUCCESS){
			// msglen is the reply data length reported for this frame.
			msglen = trans.getFrameDataLen(); 
			// frame data from its second byte on is copied to ksn[0]
			ret = trans.getFrameData(ksn, 1, msglen - 1);
			// On success the number of bytes copied is returned, msglen - 1, not 0; an 11-byte
			// reply gives 10.
			if (ret == msglen - 1){
				return ret;
			}
			else {
				Log.e(TAG, "Got Frame data length failed.");
			}
			
		} 
		
		// -3 covers a non-success response and a short copy alike.
		Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);		
		return -3;
	}
}
