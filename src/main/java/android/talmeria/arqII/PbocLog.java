/*
 * Turns a log format description into a list of titled fields, then decodes raw log records
 * against that list into display strings. setLogFmt must run first: it parses tag/length pairs
 * from a format buffer into LogFmt entries and sums their lengths into logDataLen. setLogData then
 * walks the entries in the same order, slicing a record by each entry's length and formatting it
 * by its type. The result is mLogData, where index n matches index n of mLogList. The getters read
 * those parallel lists, and the whole object, with its log type, mode and record count, can be
 * passed across processes as a Parcelable.
 */
package android.talmeria.arqII;

import android.os.Parcel;
import android.os.Parcelable;
import android.talmeria.arqII.ArqEmvCommon.LogType;
import android.talmeria.arqII.EmvParam.TransMode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PbocLog implements Parcelable {

    private String TAG = "Pboclog";
    private boolean D = true;

    /**
     * One field of a log record: its display title, its byte length within the record, and one of
     * the *_TYPE codes that picks how setLogData formats it; its parcel fields are written and
     * read in the same order, title, len, type.
     */
    private static class LogFmt implements Parcelable {
        public String title;
        public int len;
        public int type;

        public LogFmt() {

        }

        public LogFmt(Parcel source) {
            this.title = source.readString();
            this.len = source.readInt();
            this.type = source.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeInt(this.len);
            dest.writeInt(this.type);
        }

        public static final Parcelable.Creator<LogFmt> CREATOR = new Parcelable.Creator<LogFmt>() {

            @Override
            public LogFmt createFromParcel(Parcel source) {
                return new LogFmt(source);
            }

            @Override
            public LogFmt[] newArray(int size) {
                return new LogFmt[size];
            }

        };

    }
    /**
     * Format codes stored in LogFmt.type; setLogData switches on them, so a new code needs a
     * matching case there or its field gets no data entry.
     */
    public static final int AMOUT_TYPE = 0;
    public static final int HZ_TYPE = 1;
    public static final int HEX_TYPE = 2;
    public static final int TRANS_TYPE = 3; // 交易类型
    public static final int DATE_TYPE = 4; // 日期
    public static final int TIME_TYPE = 5; // 时间
    public static final int COUNT_TYPE = 6;
    /**
     * Field descriptions built by setLogFmt; mLogData holds the decoded strings in the same order,
     * one per field once setLogData has run.
     */
    private List<LogFmt> mLogList;

    private List<String> mLogData;
    private LogType mType = LogType.TRANS_LOG;
    private TransMode mMode = TransMode.TRAN_MODE_ICC;
    /**
     * Record count given to setLogFmt; isLogIndexVaLid checks indexes against it.
     */
    private int mLogNum = 0;

    /**
     * Sum of all field lengths, which is the byte size of one record that setLogData expects.
     */
    private int logDataLen = 0;

    public PbocLog() {
        mLogList = new ArrayList<LogFmt>();
        mLogData = new ArrayList<String>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    public PbocLog(Parcel source) {
        mLogList = new ArrayList<LogFmt>();
        mLogData = new ArrayList<String>();
        this.logDataLen = source.readInt();
        this.mType = (LogType) source.readSerializable();
        this.mMode = (TransMode) source.readSerializable();
        this.mLogNum = source.readInt();
        source.readList(this.mLogList, LogFmt.class.getClassLoader());
        source.readList(this.mLogData, String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.logDataLen);
        dest.writeSerializable(this.mType);
        dest.writeSerializable(this.mMode);
        dest.writeInt(this.mLogNum);
        dest.writeList(this.mLogList);
        dest.writeList(this.mLogData);
    }

    /**
     * Joins the field's title and its decoded value with no separator; id is a 0-based position
     * and must be below the size of both lists, so setLogData must have filled mLogData first.
     */
    public String getLogOptionContent(int id) {
        return this.mLogList.get(id).title + this.mLogData.get(id);
    }

    public String getLogOptionTitle(int id) {
        return this.mLogList.get(id).title;
    }

    public String getLogOptionData(int id) {
        return this.mLogData.get(id);
    }

    public int getLogOptionNum() {
        return this.mLogList.size();
    }

    public int getLogDataLen() {
        return this.logDataLen;
    }

    /**
     * Clears only the decoded values; the field format from setLogFmt stays, so another record can
     * be decoded against it.
     */
    public void resetLog() {
        this.mLogData.clear();
    }

    public static final Parcelable.Creator<PbocLog> CREATOR = new Parcelable.Creator<PbocLog>() {

        @Override
        public PbocLog createFromParcel(Parcel source) {
            return new PbocLog(source);
        }

        @Override
        public PbocLog[] newArray(int size) {
            return new PbocLog[size];
        }

    };

    public int getLogNum() {
        return this.mLogNum;
    }

    public LogType getLogType() {
        return this.mType;
    }

    /**
     * Returns -1 and keeps the current mode when given null, otherwise stores it and returns 0.
     */
    public int setTransMode(TransMode mod) {
        if (mod == null)
            return -1;

        mMode = mod;
        return 0;
    }

    public TransMode getTransMode() {
        return mMode;
    }

    /**
     * Indexes are 1-based: with mLogNum 10, values 1 through 10 pass and 0 or 11 fail.
     */
    public boolean isLogIndexVaLid(int index) {
        if (this.mLogNum < index || index < 1) {
            return false;
        }
        return true;
    }

    /**
     * Rebuilds the field list from scratch and returns 0 or a negative code telling which entry
     * failed. A load log starts with three fixed fields of 2, 6 and 6 bytes, giving logDataLen 14
     * before any parsing.
     */
    protected int setLogFmt(LogType logType, TransMode mode, int logNum,
                            byte[] logFmt, int fmtLen) {
        // Parsing begins at offset 3, so the first three bytes of logFmt are never read as
        // entries.
        int i = 3;

        this.mType = logType;
        this.mLogNum = logNum;
        this.mMode = mode;
        this.mLogList.clear();

        this.logDataLen = 0;
        if (logType == LogType.LOAD_LOG) {
            this.mLogList.add(this.addLogFmt("P1,P2值", 2, HEX_TYPE));
            this.mLogList.add(this.addLogFmt("圈存前EC余额", 6, AMOUT_TYPE));
            this.mLogList.add(this.addLogFmt("圈存后EC余额", 6, AMOUT_TYPE));
            this.logDataLen += 2 + 6 + 6;
        }
        // Each entry is a one-byte tag (0x9A, 0x9C) or a two-byte tag (starting 0x9F or 0x5F)
        // followed by a one-byte length; lengths are checked per tag. Example: bytes 9A 03 9C 01
        // from offset 3 with fmtLen 7 add a date field and a transaction-type field and give
        // logDataLen 4.
        while (i < fmtLen) {
            switch (logFmt[i++] & 0xFF) {
                case 0x9F:
                    switch (logFmt[i++] & 0xFF) {
                        case 0x4E:
                            // The merchant name may be up to 20 bytes; the other tags require one
                            // exact length.
                            if (logFmt[i] > 20) {
                                return -7;
                            }
                            this.mLogList.add(this.addLogFmt("商户名称",
                                    logFmt[i], HZ_TYPE));
                            break;
                        case 0x21:
                            if (logFmt[i] != 3) {
                                return -3;
                            }
                            this.mLogList.add(this.addLogFmt("交易时间", logFmt[i],
                                    TIME_TYPE));
                            break;
                        case 0x1A:
                            if (logFmt[i] != 2) {
                                return -6;
                            }
                            this.mLogList.add(this.addLogFmt("终端国家代码",
                                    logFmt[i], HEX_TYPE));
                            break;
                        case 0x02:
                            if (logFmt[i] != 6) {
                                return -4;
                            }
                            this.mLogList.add(this.addLogFmt("授权金额", logFmt[i],
                                    AMOUT_TYPE));
                            break;
                        case 0x03:
                            if (logFmt[i] != 6) {
                                return -5;
                            }
                            this.mLogList.add(this.addLogFmt("其他金额", logFmt[i],
                                    AMOUT_TYPE));
                            break;
                        case 0x36:
                            if (logFmt[i] != 2) {
                                return -8;
                            }
                            this.mLogList.add(this.addLogFmt("交易计数器", logFmt[i],
                                    COUNT_TYPE));
                            break;
                        default:
                            return -9;
                    }
                    break;
                case 0x5F:
                    switch (logFmt[i++] & 0xFF) {
                        case 0x2A:
                            if (logFmt[i] != 2) {
                                return -10;
                            }
                            this.mLogList.add(this.addLogFmt("交易货币代码", logFmt[i],
                                    HEX_TYPE));
                            break;
                        // An unknown second byte after 0x5F adds no field, but its length byte is
                        // still added to logDataLen below.
                        default:
                            break;
                    }
                    break;
                case 0x9A:
                    if (logFmt[i] != 3) {
                        return -1;
                    }
                    this.mLogList.add(this.addLogFmt("交易日期", logFmt[i], DATE_TYPE));
                    break;
                case 0x9C:
                    if (logFmt[i] != 1) {
                        return -2;
                    }
                    this.mLogList.add(this.addLogFmt("交易类型", logFmt[i], TRANS_TYPE));
                    break;
                default:
                    return -11;
            }
            // Consumes the current entry's length byte after the switch, so i lands on the next
            // tag.
            this.logDataLen += logFmt[i++];
        }
        // Ending past fmtLen means the last entry's tag or length ran beyond the given length.
        if (i > fmtLen) {
            return -12;
        }
        return 0;
    }

    /**
     * Decodes one record of logLen bytes into mLogData, one string per field in mLogList. ndx
     * advances by each field's len whatever its type, so fields lie end to end in format order.
     * Returns -1 when the summed lengths differ from logLen, though the decoded strings are still
     * kept.
     */
    protected int setLogData(byte[] logDate, int logLen) {
        int i;
        int ndx = 0;

        resetLog();

        for (i = 0; i < this.mLogList.size(); i++) {
            long amount;
            try {
                switch (this.mLogList.get(i).type) {
                    case HEX_TYPE:
                        this.mLogData.add(ArqConverts.bytesToHexString(logDate,
                                ndx, this.mLogList.get(i).len));
                        break;

                    // The BCD value is read as a whole number of cents and printed with two
                    // decimals: 12345 gives "123.45", 5 gives "0.05".
                    case AMOUT_TYPE:
                        amount = ArqConverts.bcd2Dec(logDate, ndx, this.mLogList
                                .get(i).len);
                        this.mLogData.add(amount / 100L + "." + (amount % 100L < 10L ? "0" : "") + amount % 100L);
                        break;

                    case TRANS_TYPE:
                        this.mLogData.add(this.getTransType(logDate[ndx]));
                        break;

                    // Shows three bytes as two hex digits each, joined by the year, month and day
                    // characters.
                    case DATE_TYPE:
                        this.mLogData.add(ArqConverts.bytesToHexString(logDate,
                                ndx, 1)
                                + "年"
                                + ArqConverts.bytesToHexString(logDate, ndx + 1,
                                1)
                                + "月"
                                + ArqConverts.bytesToHexString(logDate, ndx + 2,
                                1) + "日");
                        break;

                    // Same three-byte layout joined by colons: bytes 12 34 56 give "12:34:56".
                    case TIME_TYPE:
                        this.mLogData.add(ArqConverts.bytesToHexString(logDate,
                                ndx, 1)
                                + ":"
                                + ArqConverts.bytesToHexString(logDate, ndx + 1,
                                1)
                                + ":"
                                + ArqConverts.bytesToHexString(logDate, ndx + 2,
                                1));
                        break;

                    case COUNT_TYPE:
                        this.mLogData.add(ArqConverts.bytesToHexString(logDate,
                                ndx, this.mLogList.get(i).len));
                        break;

                    // Text fields are decoded as GB2312; an encoding failure is printed and that
                    // field gets no entry.
                    case HZ_TYPE:
                        this.mLogData.add(new String(logDate, ndx, this.mLogList
                                .get(i).len, "GB2312"));
                        break;
                    default:
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ndx += this.mLogList.get(i).len;
        }
        if (logLen != ndx) {
            return -1;
        }
        return 0;
    }

    /**
     * ORing 0xffff0000 forces an eight-digit hex string, so substring(6) keeps exactly two digits:
     * 0x09 gives "ffff0009", then "09".
     */
    private String getTransType(byte type) {
        return Integer.toHexString((type & 0xff) | 0xffff0000).substring(6);
    }

    /**
     * Builds one LogFmt entry; the caller appends it to mLogList.
     */
    private LogFmt addLogFmt(String title, int len, int type) {
        LogFmt tmp = new LogFmt();
        tmp.title = title;
        tmp.len = len;
        tmp.type = type;
        return tmp;
    }
}
