/*
 * Drives a printer through request and reply frames. Each public method builds a new
 * ArqSimpleTransceiver, sets its timeout, appends its arguments as parameter bytes in a fixed
 * order, and hands it to the inherited sendRecvMessage with the printer type byte and one command
 * byte. The reply is read back from the same transceiver, and its respond code is mapped to an
 * int: 0 for success, -1 when sendRecvMessage returns a negative value, and further negative
 * values for the command's own failure code or any other code. No state is kept between calls,
 * because every method works on its own transceiver.
 */
package android.talmeria.arqII;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ArqPrinter extends ArqServerFunction {

    /**
     * Type byte shared by every request in this class; sendRecvMessage pairs it with one of the
     * command bytes below to select the operation.
     */
    private final static byte CMD_TYPE_PRINTER = (byte) 0x09;

    /**
     * Command bytes, one for each public method; each method sends exactly one of them.
     */
    private final static byte CMD_PRINTER_INIT = (byte) 0x01;
    private final static byte CMD_FONT_INIT = (byte) 0x02;
    private final static byte CMD_GET_STATUS = (byte) 0x03;
    private final static byte CMD_SET_GREY = (byte) 0x04;
    private final static byte CMD_PRINT_DATA = (byte) 0x05;
    private final static byte CMD_PRINT_IMAGE = (byte) 0x06;
    private final static byte CMD_SET_SPACING = (byte) 0x07;
    private final static byte CMD_SET_UNDERLINE = (byte) 0x08;
    private final static byte CMD_PRINT_SATRT = (byte) 0x09;
    private final static byte CMD_PRINT_IMAGE_CONTINUE = (byte) 0x0A;

    /**
     * Respond codes read from the reply frame with getFrameRespond. Only PRINTER_SUCCESS leads to
     * a 0 result. printImage and printImageContinue both check PRINTER_PRINT_IMAGE_FAILED, and
     * setSpacing and setUnderline both check PRINTER_FORMAT_FAILED.
     */
    private final static short PRINTER_SUCCESS = (short) (0x0000);
    private final static short PRINTER_INIT_FAILED = (short) (0x0901);
    private final static short PRINTER_FONT_FAILED = (short) (0x0902);
    private final static short PRINTER_GET_STATE_FAILED = (short) (0x0903);
    private final static short PRINTER_GREY_FAILED = (short) (0x0904);
    private final static short PRINTER_PRINT_STRING_FAILED = (short) (0x0905);
    private final static short PRINTER_PRINT_IMAGE_FAILED = (short) (0x0906);
    private final static short PRINTER_FORMAT_FAILED = (short) (0x0907);
    private final static short PRINTER_START_FAILED = (short) (0x0908);

    public ArqPrinter(Context ctx, ArqService arqService){
        super(ctx, arqService);
    }public int initPrinter() {
        // Sends the init command with no parameters. Returns 0 on success, -1 if sendRecvMessage
        // returns a negative value, -2 for PRINTER_INIT_FAILED, and -3 for any other respond code,
        // which is logged.
        String TAG = "ArqPrinter.initPrinter";
        int ret;
        short respond = 0;
        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        trans.setArqTimeOut();
        ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINTER_INIT, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == PRINTER_SUCCESS) {
                Log.i(TAG, "Printer init success.");
                return 0;
            } else if (respond == PRINTER_INIT_FAILED) {
                Log.e(TAG, "printer init failed.");
                return -2;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond);
                return -3;
            }
        }
    }

    public int setPrintFont(int hzFont, int ascFont){
        // Sends two parameter bytes, hzFont then ascFont. Each int is cast to byte, so only its
        // low 8 bits are sent; for example, 258 goes out as 2. Returns 0, -1 on an I/O error, -2
        // for PRINTER_FONT_FAILED, and -3 otherwise.
        String TAG = "ArqPrinter.setPrintFont";
        int ret = 0, msglen = 0;
        short respond = 0;
        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        trans.setArqTimeOut();
        trans.appendParameter((byte)hzFont);
        trans.appendParameter((byte)ascFont);
        ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_FONT_INIT, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == PRINTER_SUCCESS) {
                return 0;
            } else if (respond == PRINTER_FONT_FAILED) {
                Log.e(TAG, "printer font err.");
                return -2;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
                return -3;
            }
        }
    }

    /*
     * stabuf 	-- receives one status byte from the printer.
     */
    public int getStatus(byte[] stabuf){
        // Returns 0 only when the respond is success, the reply carries exactly one data byte, and
        // that byte is copied into stabuf[0], so stabuf must hold at least one byte. A null stabuf
        // returns -2 before anything is sent.
        String TAG = "ArqPrinter.getStatus";
        int ret = 0, msglen = 0;
        short respond = 0;
        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        if (stabuf == null) {
            Log.e(TAG, "Bad args: stabuf == null.");
            return -2;
        }
        trans.setArqTimeOut();
        ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_GET_STATUS, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == PRINTER_SUCCESS) {
                // A successful reply whose data length is not 1, or whose copy returns fewer
                // bytes, does not return here. It falls through to the checks below, where respond
                // is still PRINTER_SUCCESS, so the result is -4; a two-byte reply, for example,
                // yields -4.
                msglen = trans.getFrameDataLen();
                if (msglen == 1) {
                    ret = trans.getFrameData(stabuf, 0, 1);
                    if (ret == 1) {
                        return 0;
                    }
                } else {
                    Log.e(TAG, "Got Frame data length failed.");
                }
            }
            if (respond == PRINTER_GET_STATE_FAILED) {
                Log.e(TAG, "printer get state err.");
                return -3;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
                return -4;
            }
        }
    }

    /*
     * grey 	-- grey level, sent as one byte
     */
    public int setGrey(int grey){
        // Sends the grey level as one byte, keeping the low 8 bits of grey. Returns 0, -1 on an
        // I/O error, -2 for PRINTER_GREY_FAILED, and -3 otherwise.
        String TAG = "ArqPrinter.setHeatTime";
        int ret = 0;
        short respond = 0;
        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        trans.setArqTimeOut();

        trans.appendParameter((byte)grey);
        ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_SET_GREY, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == PRINTER_SUCCESS) {
                Log.i(TAG, "set heat time success.");
                return 0;
            } else if (respond == PRINTER_GREY_FAILED) {
                Log.e(TAG, "printer set grey err.");
                return -2;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond);
                return -3;
            }
        }
    }

    /*
     * data 	-- data : string data, GBK length <= 1022, which leaves room for its 2-byte length
     */
    public int printData(String data){
        // Returns 0 on success, -1 on an I/O error, -2 for a null or oversized argument, -3 for
        // PRINTER_PRINT_STRING_FAILED, and -4 for any other respond code.
        String TAG = "ArqPrinter.printData";
        int ret = 0;
        short respond = 0;
        byte[] asc = null;
        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        try {
            if (data == null) {
                Log.e(TAG, "Bad args: data == null.");
                return -2;
            } else if (data.getBytes("GBK").length > 1022) {
                Log.e(TAG, "Bad args: data.length > 1022");
                return -2;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        trans.setArqTimeOut();

        try {
            // The text is encoded to GBK again for sending, and the length sent below is this byte
            // count, not data.length().
            asc = data.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The payload is the byte count as a 2-byte value from appendParameterDec2Bcd, followed by
        // exactly that many GBK bytes.
        trans.appendParameterDec2Bcd(asc.length, 2);
        trans.appendParameter(asc, asc.length);
        ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINT_DATA, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == PRINTER_SUCCESS) {
                return 0;
            } else if (respond == PRINTER_PRINT_STRING_FAILED) {
                Log.e(TAG, "printer data failed.");
                return -3;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond + "; ret = " + ret);
                return -4;
            }
        }
    }

    /*
     * xsize, ysize	-- data : image size, each sent as 2-byte BCD
     * xpos		-- data : x position, one byte
     * num 		-- data : number of continuous
     * img     --data : picture data, length <= 1000
     */
    public int printImage(int xsize, int ysize, int xpos, int num, byte[] img){
        // A null image, or one over 1000 bytes, returns -2 before anything is sent. Otherwise the
        // method returns 0, -1 on an I/O error, -3 for PRINTER_PRINT_IMAGE_FAILED, and -4 for
        // other codes.
        String TAG = "ArqPrinter.printImage";
        int ret = 0;
        short respond = 0;
        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        if (img == null) {
            Log.e(TAG, "Bad args: img == null.");
            return -2;
        } else if (img.length > 1000) {
            Log.e(TAG, "Bad args: img.length > 1000");
            return -2;
        }
        trans.setArqTimeOut();

        // Parameter layout: xsize and ysize as 2-byte values, xpos and num as one byte each, then
        // the image length as a 2-byte value, then the image bytes. That is 8 header bytes, so a
        // 1000-byte image makes a 1008-byte payload. xpos and num keep only their low 8 bits, so
        // 300 is sent as 44.
        trans.appendParameterDec2Bcd(xsize, 2);
        trans.appendParameterDec2Bcd(ysize, 2);
        trans.appendParameter((byte)xpos);
        trans.appendParameter((byte)num);
        trans.appendParameterDec2Bcd(img.length, 2);
        trans.appendParameter(img, img.length);

        ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINT_IMAGE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == PRINTER_SUCCESS) {
                Log.i(TAG, "Close printer success.");
                return 0;
            } else if (respond == PRINTER_PRINT_IMAGE_FAILED) {
                Log.e(TAG, "printer image failed.");
                return -3;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond);
                return -4;
            }
        }
    }

    public int printImageContinue(int no, byte[] img){
        // Sends the block number no as one byte, then the image length as a 2-byte value and the
        // image bytes. It applies the same null and 1000-byte checks as printImage and maps the
        // same failure code, so -3 here also means PRINTER_PRINT_IMAGE_FAILED.
        String TAG = "ArqPrinter.printImageContinue";
        int ret = 0;
        short respond = 0;
        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        if (img == null) {
            Log.e(TAG, "Bad args: img == null.");
            return -2;
        } else if (img.length > 1000) {
            Log.e(TAG, "Bad args: img.length > 1000");
            return -2;
        }
        trans.setArqTimeOut();

        trans.appendParameter((byte)no);
        trans.appendParameterDec2Bcd(img.length, 2);
        trans.appendParameter(img, img.length);

        ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINT_IMAGE_CONTINUE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == PRINTER_SUCCESS) {
                Log.i(TAG, "Close printer success.");
                return 0;
            } else if (respond == PRINTER_PRINT_IMAGE_FAILED) {
                Log.e(TAG, "printer image failed.");
                return -3;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond);
                return -4;
            }
        }
    }

    /* border, column, row -- spacing values, one byte each
     */
    public int setSpacing(int border, int column, int row){
        // Sends border, column and row as one byte each, in that order. Returns 0, -1 on an I/O
        // error, -2 for PRINTER_FORMAT_FAILED, and -3 otherwise.
        String TAG = "ArqPrinter.printImage";
        int ret = 0;
        short respond = 0;
        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        trans.setArqTimeOut();

        trans.appendParameter((byte)border);
        trans.appendParameter((byte)column);
        trans.appendParameter((byte)row);

        ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_SET_SPACING, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == PRINTER_SUCCESS) {
                Log.i(TAG, "Close printer success.");
                return 0;
            } else if (respond == PRINTER_FORMAT_FAILED) {
                Log.e(TAG, "printer set format err.");
                return -2;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond);
                return -3;
            }
        }
    }

    public int setUnderline(boolean isOpen){
        // Sends one byte: 1 when isOpen is true, 0 otherwise. The failure code is the same
        // PRINTER_FORMAT_FAILED that setSpacing checks, so both methods report it as -2.
        String TAG = "ArqPrinter.printImage";
        int ret = 0;
        short respond = 0;
        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        trans.setArqTimeOut();

        if(isOpen) {
            trans.appendParameter((byte)0x01);
        }else {
            trans.appendParameter((byte)0x00);
        }

        ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_SET_UNDERLINE, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == PRINTER_SUCCESS) {
                Log.i(TAG, "Close printer success.");
                return 0;
            } else if (respond == PRINTER_FORMAT_FAILED) {
                Log.e(TAG, "printer set format err.");
                return -2;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond);
                return -3;
            }
        }
    }

    public int startPrinter(){
        // Sends the start command with no parameters. PRINTER_START_FAILED gives -2, and any other
        // code that is not success gives -3.
        String TAG = "ArqPrinter.printImage";
        int ret = 0;
        short respond = 0;
        ArqSimpleTransceiver trans= new ArqSimpleTransceiver();

        trans.setArqTimeOut();

        ret = sendRecvMessage(CMD_TYPE_PRINTER, CMD_PRINT_SATRT, trans);
        if (ret < 0) {
            Log.e(TAG, "IO Error!");
            return -1;
        } else {
            respond = trans.getFrameRespond();
            if (respond == PRINTER_SUCCESS) {
                Log.i(TAG, "Close printer success.");
                return 0;
            } else if (respond == PRINTER_START_FAILED) {
                Log.e(TAG, "printer start print err..");
                return -2;
            } else {
                Log.e(TAG, "unknown error: respond = " + respond);
                return -3;
            }
        }
    }
}
