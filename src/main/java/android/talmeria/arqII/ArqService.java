/*
 * Frames outgoing requests, polls a DataTransmit for incoming bytes on a background task, and
 * routes each decoded frame to a waiting request, to registered listeners or to a connection-lost
 * listener. A single-thread executor runs arqReceiverTask repeatedly. It calls receiveframe, which
 * assembles bytes across polls in RecvBuff and checks start byte, instruction bytes, BCD length,
 * CRC16 and end byte. arqSendReceive publishes the expected type and id in the static RecvNotice,
 * sends, then polls that notice until the receiver task fills it or time runs out. The locks syn,
 * synSend, synRecv and notice and the frame sequence counter are static, so all instances share
 * them.
 */
package android.talmeria.arqII;

import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ArqService implements IArqManager {
    private final String TAG = "ArqService";

    // Debugging
    public static final boolean D = true;

    /**
     * Sized for 1024 data bytes plus the 4-byte type, id and length header that receiveframe
     * returns.
     */
    private final int MAX_CORE_FRAME_LEN = 1024 + 4;    //接收数据的缓冲区，至少要比最大的帧长大


    /**
     * Reused for every frame; only the executor thread writes it, through arqReceiveFrame.
     */
    private final byte[] arqBuf = new byte[MAX_CORE_FRAME_LEN];
//----------------------------------------------------------------------------------------
// Call backs
//----------------------------------------------------------------------------------------

    private final RemoteCallbackList<ArqReceiverListener> mListeners
            = new RemoteCallbackList<ArqReceiverListener>();


    private ScheduledThreadPoolExecutor stpe = null;
    private Runnable mTask = null;

    /**
     * Mailbox for the one outstanding send-receive exchange: arqSendReceive sets the expected type
     * and id and clears the flag, the receiver task stores a matching frame and sets the flag.
     * Access is guarded by synchronizing on the object itself.
     */
    private static RecvNotice notice = new RecvNotice();


    /**
     * Held for a whole arqSendReceive, so across all instances only one request waits for a reply
     * at a time.
     */
    private static Object syn = new Object();
    /**
     * Serializes frame parsing with the RecvBuff reset at the end of arqSendReceive.
     */
    private static Object synRecv = new Object();
    /**
     * Serializes arqSendFrame calls, so only one frame is handed to the DataTransmit at a time.
     */
    private static Object synSend = new Object();

    /**
     * Counts 10 ms polling steps; only logged.
     */
    private int mCount = 0;

    private DataTransmit mDataTransmit = null;

    private ConnectionLostListener mConnectionLostListener = null;

    /**
     * Without a DataTransmit no receiver task is scheduled and arqSendFrame and arqReceiveFrame
     * return -1000. With one, polling starts after 5 ms and repeats 10 ms after each run ends.
     */
    public ArqService(DataTransmit dt) {
        Log.i(TAG, "new ArqService");
        if (syn == null) {
            syn = new Object();
        }
        if (notice == null) {
            notice = new RecvNotice();
        }
        if (synSend == null) {
            synSend = new Object();
        }
        if (synRecv == null) {
            synRecv = new Object();
        }

        mDataTransmit = dt;
        isFinishService = false;
        if (mDataTransmit != null) {
            stpe = new ScheduledThreadPoolExecutor(1);
            mTask = (Runnable) stpe.scheduleWithFixedDelay(arqReceiverTask, 5, 10, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Same as the first constructor, and also keeps the listener the receiver task calls when a
     * connection-lost frame arrives.
     */
    public ArqService(DataTransmit dt, ConnectionLostListener cll) {
        Log.i(TAG, "new ArqService");
        if (syn == null) {
            syn = new Object();
        }
        if (notice == null) {
            notice = new RecvNotice();
        }
        if (synSend == null) {
            synSend = new Object();
        }
        if (synRecv == null) {
            synRecv = new Object();
        }
        mDataTransmit = dt;
        mConnectionLostListener = cll;
        isFinishService = false;
        if (mDataTransmit != null) {
            stpe = new ScheduledThreadPoolExecutor(1);
            mTask = (Runnable) stpe.scheduleWithFixedDelay(arqReceiverTask, 5, 10, TimeUnit.MILLISECONDS);
        }
    }


    private boolean isFinishService = false;

    /**
     * Sets the flag first so a receiveframe in progress returns -1 at its next polling step, waits
     * 20 ms for that, then removes the task and stops the executor, which tries to interrupt a run
     * still going. Polling does not restart afterwards.
     */
    public void OnFinishService() {

        isFinishService = true;
        ArqConverts.ProgramSleep(20);

        if (stpe != null) {
            stpe.remove(mTask);
            stpe.shutdownNow();
        }
        stpe = null;

    }

    /**
     * Runs one listener callback on its own thread so the receiver task does not wait for the
     * listener; a RemoteException from it is dropped.
     */
    private class CallBackThread extends Thread {

        private ArqReceiverListener cb;
        private ArqMessage msg;

        public CallBackThread(ArqReceiverListener tmpcb, ArqMessage tmpmsg) {
            cb = tmpcb;
            msg = tmpmsg;
        }

        public void run() {
            try {
                cb.actionPerformed(msg);
            } catch (RemoteException re) {
            }
        }
    }

    /**
     * Calls the connection-lost listener, if one was given, off the receiver task's thread.
     */
    private class HelpThread extends Thread {

        public void run() {
            if (mConnectionLostListener != null) {
                mConnectionLostListener.onConnectionLost();
            }
        }
    }

    private Runnable arqReceiverTask = new Runnable() {

        public void run() {

            // Waits up to 100 ms for one complete frame. A negative result (-1 no frame, -1000 no
            // DataTransmit) ends this run; on success ret is the data length plus 4 and arqBuf
            // starts with type, id and the 2-byte BCD length.
            int ret = arqReceiveFrame(arqBuf, arqBuf.length, 100);
            if ((ret != 0) && (ret != -1)) {
                Log.i(TAG, "receive frame . ret = " + ret);
            }
            if (ret < 0) {
                return;
            } else {

                Log.i(TAG, "receive frame  = " + ArqConverts.bytesToHexString(arqBuf, 0, ret));
                Log.i(TAG, "mCount   = " + mCount);
            }
            int cmdType = (arqBuf[0] & 0xFF);
            int cmdId = (arqBuf[1] & 0xFF);
            byte[] bcd2 = new byte[2];
            bcd2[0] = arqBuf[2];
            bcd2[1] = arqBuf[3];
            // frLen is the data length from the BCD field; tmpBuf gets the 4-byte header plus that
            // many data bytes, e.g. frLen 6 copies 10 bytes.
            int frLen = (int) ArqConverts.bcd2Dec(bcd2, 2);

            byte[] tmpBuf = new byte[frLen + 4];
            for (int i = 0; i < frLen + 4; i++) {
                tmpBuf[i] = arqBuf[i];
            }

            // Type 0xe0 with id 0 goes only to the connection-lost listener and is not offered to
            // the waiting request or to listeners.
            if ((cmdType == 0xe0) && (cmdId == 0)) {

                new HelpThread().start();
                return;
            }

            // If running this Arq message, it must be SendReceive.
            boolean isSendReceiveReply = false;
            // A frame whose type and id match the pending request goes to arqSendReceive only;
            // listeners never see it. The notice keeps its type and id after the request returns,
            // so later frames with the same pair are also stored there instead of broadcast.
            synchronized (notice) {
                Log.i(TAG, "cmdType = " + cmdType + "  cmdId = " + cmdId);
                Log.i(TAG, "notice.getType() = " + notice.getType() + "  notice.getId() = " + notice.getId());
                if ((notice.getType() == cmdType) && (notice.getId() == cmdId)) {
                    notice.putArrayBytes(tmpBuf);
                    notice.setRecvFlag(true);
                    isSendReceiveReply = true;
                    Log.i(TAG, "notice.getRecvFlag() = " + notice.getRecvFlag());
                }
            }
            if (isSendReceiveReply == true) {
                return;
            }

            // beginBroadcast and finishBroadcast must be paired and must not overlap; holding
            // mListeners also keeps register and unregister out while the snapshot is read.
            synchronized (mListeners) {
                final int N = mListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    int id = (int) mListeners.getBroadcastCookie(i);
                    // The cookie is the id given at registration and is matched against the
                    // command type only; several listeners may match and each gets its own thread.
                    // The message code packs type and id, e.g. type 0x12 and id 0x34 give 0x1234.
                    if (id == cmdType) {
                        Log.i(TAG, "cmdType = " + cmdType + "  id = " + id);
                        // The outgoing sequence counter takes this received frame's sequence byte,
                        // so the next arqSendReceive advances from it.
                        frame_sequence = tmp_frame_sequence;
                        new CallBackThread(mListeners.getBroadcastItem(i), new ArqMessage((cmdType * 256) + cmdId, tmpBuf)).start();
                    }

                }
                mListeners.finishBroadcast();
            }

        }
    };

    //----------------------------------------------------------------------------------------
    // Callback methods
    //----------------------------------------------------------------------------------------

    public void registerListener(ArqReceiverListener cb, int id) throws RemoteException {
        // A null callback is ignored; id is stored as the broadcast cookie the receiver task
        // compares with cmdType.
        if (D) Log.i(TAG, "register call back.");
        // record the callback for future reference
        if (cb != null) {
            synchronized (mListeners) {
                mListeners.register(cb, id);
            }
        }
    }

    public void unregisterListener(ArqReceiverListener cb)
            throws RemoteException {
        // A null callback is ignored; otherwise the callback stops receiving broadcasts.
        if (D) Log.i(TAG, "unregister call back.");
        // remove this call back
        if (cb != null) {
            synchronized (mListeners) {
                mListeners.unregister(cb);
            }
        }
    }

    /**
     * Fixed frame bytes: FSTX starts a frame, FINSTRU1 and FINSTRU2 follow it, FEND ends it.
     */
    private final int FSTX = 2;
    private final int FINSTRU1 = 0x81;
    private final int FINSTRU2 = 0x01;
    /**
     * Sequence byte written into each outgoing frame; static, so shared by all instances, and
     * wrapped from 255 back to 1 by addFrameSequence.
     */
    private static int frame_sequence = 1;
    private final int FEND = 3;

    /**
     * Sequence byte of the frame most recently parsed by receiveframe.
     */
    private int tmp_frame_sequence;

    /**
     * Example: 255 becomes 256, which is over 0xFF, so the next value is 1.
     */
    private void addFrameSequence() {
        frame_sequence++;
        if (frame_sequence > 0xFF) {
            frame_sequence = 1;
        }
    }

    /**
     * Writes FSTX, FINSTRU1, FINSTRU2 and the sequence, then the type, id, BCD length and data
     * from sbuf, then CRC16 and FEND. sbuf must start with that 4-byte header and hold at least
     * dataLen + 4 bytes. Example: 5 data bytes give 4 + 9 + 2 + 1 = 16 bytes.
     */
    private byte[] packetframe(byte[] sbuf) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();

        bout.write(FSTX);
        bout.write(FINSTRU1);
        bout.write(FINSTRU2);
        bout.write(frame_sequence);

        //取出BCD2字节的数据长度
        int dataLen = (int) ArqConverts.bcd2Dec(sbuf, 2, 2);
        bout.write(sbuf, 0, dataLen + 4);

        // The CRC covers FINSTRU1 through the last data byte, the same span receiveframe checks.
        int crc = CRC16.crc16((short) 0, bout.toByteArray(), 1, bout.toByteArray().length - 1) & 0xFFFF;    //FSTX除外
        bout.write(crc & 0xFF);    //CRC小端在前
        bout.write((crc >> 8) & 0xFF);

        bout.write(FEND);

        return bout.toByteArray();
    }

    public int arqSendFrame(byte[] sbuf) {
        if (mDataTransmit == null) {
            Log.e(TAG, "mDataTransmit == null");
            return -1000;
        }
        int ret = 0;
        Log.i(TAG, "arqSendFrame lock");
        synchronized (synSend) {
            Log.i(TAG, "arqSendFrame unlock");
            // The 10 ms pause happens inside the send lock, so consecutive frames are handed over
            // at least 10 ms apart.
            ArqConverts.ProgramSleep(10);
            ret = mDataTransmit._arq_send_frame(packetframe(sbuf));
        }
        return ret;
    }

    /**
     * Raw bytes received but not yet consumed; kept across receiveframe calls so a frame split
     * over several polls is still assembled.
     */
    private ByteArrayOutputStream RecvBuff = new ByteArrayOutputStream();
    /**
     * Bytes of the frame being assembled, from its FSTX on; FEND is not stored here.
     */
    private ByteArrayOutputStream tmpBuff = new ByteArrayOutputStream();
    /**
     * Consecutive calls that found no buffered bytes at all.
     */
    private int recvRecord = 0;

    //-1，未接收数据；大于等于0，接收的数据长度
    private int receiveframe(byte[] rbuf, int timeout) {
        // step is the parser state: 0 seek FSTX, 1 two instruction bytes, 2 sequence, type and id,
        // 3 two-byte BCD length, 4 data, 5 CRC, 6 FEND. On success the type, id, length and data
        // are copied to rbuf and their count is returned, e.g. 6 data bytes return 10.
        byte[] tmpBuf = null;
        int pos = 0;
        int step = 0;
        int tmplen = 0;
        int dataLen = 0;
        int crc = 0;

        while (true) {
            // On timeout unparsed bytes are dropped, except that a partly assembled frame is put
            // back into RecvBuff so the next call parses it again from its FSTX. Bytes seen before
            // both instruction bytes were accepted are logged as GBK text.
            if (timeout <= 0) {
                if ((step < 2) && (RecvBuff.size() > 0)) {
                    try {
                        Log.i("T1", new String(RecvBuff.toByteArray(), "GBK"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                RecvBuff.reset();
                // keep the partly received frame for the next call
                if (step != 0) {
                    try {
                        RecvBuff.write(tmpBuff.toByteArray());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return -1;
            }
            // Each step costs 10 ms, so timeout 100 allows up to 10 reads.
            timeout -= 10;
            mCount++;
            if (isFinishService) return -1;
            ArqConverts.ProgramSleep(10);
            tmpBuf = mDataTransmit._arq_receive_frame();
            if (tmpBuf != null) {
                RecvBuff.write(tmpBuf, 0, tmpBuf.length);
            }
            tmpBuf = RecvBuff.toByteArray();

            // An empty buffer ends the call at once with -1, without waiting out the timeout.
            if ((tmpBuf == null) || (tmpBuf.length == 0)) break;    //没有数据

            recvRecord = 0;
            // RecvBuff keeps accumulating, so pos continues where the last pass stopped
            while (tmpBuf.length > pos) {
                switch (step) {
                    case 0:    //判断FSTX帧起始符
                        if (ArqConverts.Uint8(tmpBuf[pos++]) == FSTX) {
                            step++;
                            tmpBuff.reset();    //每次收到FSTX时，重新缓存帧
                            tmpBuff.write(FSTX);

                            tmplen = 0;
                        }
                        break;

                    case 1:        //判断FINSTRU
                        tmpBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
                        tmplen++;
                        if (tmplen == 1) {
                            if ((ArqConverts.Uint8(tmpBuf[pos - 1]) == FINSTRU2) || (ArqConverts.Uint8(tmpBuf[pos - 1]) == FINSTRU1)) {
                            } else {
                                step = 0;
                                tmplen = 0;
                                // pos steps back so case 0 reads this FSTX as a new start byte.
                                if (ArqConverts.Uint8(tmpBuf[pos - 1]) == FSTX) pos--;    //帧头混乱
                            }
                        } else if (tmplen == 2) {
                            // The two instruction bytes are accepted in either order.
                            if (((ArqConverts.Uint8(tmpBuf[pos - 1]) == FINSTRU2)
                                    && (ArqConverts.Uint8(tmpBuf[pos - 2]) == FINSTRU1))
                                    || ((ArqConverts.Uint8(tmpBuf[pos - 2]) == FINSTRU2)
                                    && (ArqConverts.Uint8(tmpBuf[pos - 1]) == FINSTRU1))) {
                                step++;
                            } else {
                                step = 0;
                                if (ArqConverts.Uint8(tmpBuf[pos - 1]) == FSTX) pos--;    //帧头混乱
                            }
                            tmplen = 0;
                        }
                        break;

                    case 2:        //判断frame_sequence
                        tmpBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
                        tmplen++;
                        // The first of the three bytes is the sequence; the other two are type and
                        // id, checked here only through the CRC.
                        if (tmplen == 1) tmp_frame_sequence = tmpBuf[pos - 1] & 0xFF;
                        if (tmplen == 3) {
                            step++;
                            tmplen = 0;
                        }
                        break;

                    case 3:        //判断数据长度
                        tmpBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
                        tmplen++;
                        if (tmplen == 2) {
                            step++;
                            tmplen = 0;

                            dataLen = (int) ArqConverts.bcd2Dec(tmpBuf, pos - 2, 2);
                            // A length that would not fit rbuf with its 4-byte header drops the
                            // frame; with arqBuf that allows at most 1024 data bytes.
                            if ((dataLen < 0) || (dataLen + 4 > rbuf.length)) {
                                step = 0;
                            }
                        }
                        break;

                    case 4:        //取数据
                        // With dataLen 0 no byte is read and the CRC is computed at once.
                        if (dataLen != 0) {
                            tmpBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
                            tmplen++;
                        }
                        if (tmplen == dataLen) {
                            step++;
                            tmplen = 0;

                            //计算CRC16
                            crc = CRC16.crc16((short) 0, tmpBuff.toByteArray(), 1, tmpBuff.toByteArray().length - 1) & 0xFFFF;
                        }
                        break;

                    case 5:        //校验CRC16
                        tmpBuff.write(ArqConverts.Uint8(tmpBuf[pos++]));
                        tmplen++;
                        if (tmplen == 2) {
                            step++;
                            tmplen = 0;

                            int crcVal = (ArqConverts.Uint8(tmpBuf[pos - 1]) << 8) + ArqConverts.Uint8(tmpBuf[pos - 2]);    //crc小端在前
                            // A mismatch drops the frame, and the search for the next FSTX resumes
                            // after these bytes.
                            if (crcVal != crc) {
                                step = 0;
                            }
                        }
                        break;

                    case 6:        //判断FEND帧结束符
                        int lastFend = ArqConverts.Uint8(tmpBuf[pos++]);

                        if (lastFend == FEND) {
                            byte[] retbuf = tmpBuff.toByteArray();

                            // retbuf holds FSTX, two instruction bytes, sequence, type, id,
                            // length, data and CRC; skipping the first 4 and leaving out the 2 CRC
                            // bytes keeps type through data.
                            System.arraycopy(retbuf, 4, rbuf, 0, retbuf.length - 6);

                            if (tmpBuf.length > pos) RecvBuff.reset();
                            else RecvBuff.reset();

                            // Bytes after FEND stay in RecvBuff for the next call, so a second
                            // frame in the same chunk is not lost.
                            if (tmpBuf.length > pos) RecvBuff.write(tmpBuf, pos, tmpBuf.length - pos);

                            return retbuf.length - 6;
                        } else {
                            step = 0;
                        }
                        break;
                }
            }
        }

        // Reached only when no bytes were buffered; the sixth such call in a row also resets
        // RecvBuff and the count.
        if (recvRecord == 5) {    //连续多次没有数据时，清空缓冲区
            RecvBuff.reset();
            recvRecord = 0;
            return -1;
        } else {
            recvRecord++;
            return -1;
        }
    }

    // @return 接收的数据长度; -1,无数据帧; -1000,mDataTransmit为空
    private int arqReceiveFrame(byte[] rbuf, int bufLen, int timeout) {
        if (mDataTransmit == null) {
            Log.e(TAG, "mDataTransmit == null");
            return -1000;
        }
        int retLen = 0;
        // Holding synRecv keeps the RecvBuff reset in arqSendReceive from running in the middle of
        // a parse.
        synchronized (synRecv) {
            retLen = receiveframe(rbuf, timeout);
        }
        return retLen;
    }


    /*********************************************************************************************************
     * @param srbuf frame to send; receives the response frame
     * @param bufLen
     * @param timeout
     * @return <0, Frame operation error.
     * 0,  Send and Receive succeed.
     */
    public int arqSendReceive(byte[] srbuf, int bufLen, int timeout) {
        // srbuf must start with type and id. They become the expected reply pair before the frame
        // is sent, so a fast reply cannot arrive before the notice is armed.
        synchronized (syn) {
            // Set the expected type and id, clear the receive flag.
            synchronized (notice) {
                byte type = srbuf[0];
                byte id = srbuf[1];
                notice.setTypeAndId(type, id);
                notice.setRecvFlag(false);
                Log.e(TAG, String.format("setTypeAndId : %02x,%02x", type, id));
                Log.i(TAG, "arqSendReceive notice.getType() = " + notice.getType() + "  notice.getId() = " + notice.getId());
            }
            int returnError = 0;
            // The sequence is advanced only for send-receive exchanges; arqSendFrame alone reuses
            // the current value.
            addFrameSequence();
            int ret = arqSendFrame(srbuf);
            if (ret != 0) {
                Log.e(TAG, "Send frame failed. ret = " + ret);
                return ret;
            } else {
                Log.e(TAG, "arqSendReceive. start timeout = " + timeout);
            }
            // Judge if receive over

            do {
                // Sleep
                try {
                    // Checks the notice every 5 ms and lowers timeout by 5 per check, so timeout
                    // 20 allows four checks. A matched reply is copied over srbuf, replacing the
                    // request.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Log.d(TAG, "Waiting didnt work!!");
                    e.printStackTrace();
                }
                synchronized (notice) {
                    if (notice.getRecvFlag()) {
                        Log.e(TAG, "arqSendReceive. get timeout = " + timeout);
                        notice.readArrayBytes(srbuf);
                        break;
                    }
                }

                timeout -= 5;
            } while (timeout > 0);
            // Drops leftover raw bytes so they do not carry over into the next request; under the
            // receive lock, so a poll that is parsing a frame keeps its bytes.
            synchronized (synRecv) {
                RecvBuff.reset();
            }
            // Success is judged by remaining time: a reply found with timeout still above 0 gives
            // 0, otherwise -3. A timeout of 0 or less still checks once, then yields -3 even if a
            // reply was copied.
            if (timeout > 0) {
                returnError = 0;
            } else {
                Log.e(TAG, "arqSendReceive. end timeout = " + timeout);
                returnError = -3;
            }
            return returnError;
        }

    }

}
