/*
 * Loads a fixed terminal setup into the EMV library reached through ArqEmvFile: one EmvConfig of
 * terminal and merchant settings, ten AID records and twenty-three CAPK records. The AID and CAPK
 * records are written as hex text built from EMV tag-length-value items. hexStr2HexByte turns each
 * record into a byte array, which is passed with its length to emvAidUpdate or emvCapkUpdate. All
 * three setters share the one ArqEmvFile made in the constructor, and a negative result counts as
 * failure. No call order among setEmvConfig, setEmvAid and setEmvCapk is enforced here; a caller
 * that needs all three runs and checks each one.
 */
package com.talmeria.sdk.mpos;

import android.content.Context;
import android.talmeria.arqII.ArqEmvFile;
import android.talmeria.arqII.ArqService;
import android.talmeria.arqII.EmvConfig;

/**
 * The only state is the ArqEmvFile, so one instance can run the setters again; each run rebuilds
 * its records from the literals.
 */
public class EmvConfigInit {
    private static final String TAG = "EmvConfigInit";
    private static final boolean D = true;
    
    private static final int MESSAGE_CONFIG_TMS_ERR  = 1;
    private static final int MESSAGE_CONFIG_AID_ERR  = 2;
    private static final int MESSAGE_CONFIG_CAPK_ERR = 3;
    private static final int MESSAGE_CONFIG_SUCC     = 4;
    
    /**
     * Set once in the constructor and used by every setter, so all records go through the same
     * ArqEmvFile.
     */
    ArqEmvFile mArqEmvFile;
    
    /**
     * Only the ArqEmvFile is kept; the Context and ArqService are handed to it and not stored in
     * this class.
     */
    public EmvConfigInit(Context context, ArqService as) {
        mArqEmvFile = new ArqEmvFile(context, as);
    }

    /**
     * Converts hex text to bytes two characters at a time, high digit first. Example: for "9F08",
     * '9' is 9 and 'F' is 15, giving 9*16+15=159, stored as (byte)0x9F, which is -97 as a signed
     * Java byte; '0' and '8' give 8, so the result is {0x9F, 0x08}. Lower-case digits work because
     * of the upper-casing step. A null argument throws NullPointerException at toUpperCase.
     */
    public byte[] hexStr2HexByte(String hexStr) {
        String hexDigits = "0123456789ABCDEF";                  //用来将字节转换成 16 进制表示的字符
        char[] hexs = hexStr.toUpperCase().toCharArray();       //把16进制字符串中所有小写 a-f 字母转为大写
        // Integer division sets the output size. An odd-length string such as "ABC" yields one
        // byte and its last character is ignored. An empty string yields an empty array and the
        // loop never runs.
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;
    
        for (int i = 0; i < bytes.length; i++) {
            // indexOf gives 0..15 for a hex digit and -1 for any other character, with no check,
            // so a space or 'G' yields a different byte rather than an exception. The literals
            // passed in below contain only 0-9 and A-F.
            n = hexDigits.indexOf(hexs[2*i]) * 16;              //左移4
            n += hexDigits.indexOf(hexs[2*i+1]);
            // n is at most 15*16+15=255, so the mask changes nothing for valid digits. The cast
            // keeps the low eight bits, which turns values above 127 into negative bytes with the
            // same bit pattern.
            bytes[i] = (byte) (n & 0xff);
        }
        return bytes;
    }

    /**
     * Fills one EmvConfig with fixed values and hands it to emvConfigSet in a single call. Unlike
     * the AID and CAPK setters, it does not itself compare the result with zero.
     */
    public int setEmvConfig() {
        EmvConfig emvConfig = new EmvConfig();
        emvConfig.setStatus(EmvConfig.Status.PBOC2_ENB);
        emvConfig.setEcIndicator(true);             // 是否支持EC交易
        emvConfig.setSmIndicator(false);            // 是否支持国密算法
        emvConfig.setTransRefConv(1);               // 转换因子
        emvConfig.setType((byte)0x22);              // emv终端类型
        emvConfig.setTransCurrCode(156);            // 交易货币码,查询ISO4217
        // With exponent 2, amounts are counted in minor units: an amount of 1250 stands for 12.50
        // in the currency set on the line above.
        emvConfig.setTransCurrExp(2);               // 交易货币码指数
        emvConfig.setTransRefCurrCode(156);         // 参考货币码
        emvConfig.setTransRefCurrExp(2);            // 参考货币码指数
        emvConfig.setTermCountryCode(156);          // 终端国码,查询ISO3166
        emvConfig.setStatusCheck(false);
        // A data object list holds pairs of tag and length with no values; "9F0802" asks for tag
        // 9F08 with length 02.
        emvConfig.setDefaultDdol("9F0802");         // 默认DDOL
        // Read the same tag-then-length way, this list splits into 9F37/04, 9F47/01, 8F/01 and
        // 9F32/01: four items asking for 4+1+1+1=7 bytes.
        emvConfig.setDefaultTdol("9F37049F47018F019F3201");// 默认TDOL
        emvConfig.setAcqId(1232321);                // 收单行代码
        emvConfig.setTerminalId("demo");            // 终端编号
        emvConfig.setMerCategoryCode(123);            // 商户类别码
        emvConfig.setMerchantId("fzdemocom");              // 商户号
        emvConfig.setMerchantName("welcome demo");     // 商户名
        emvConfig.setIfdSerialNum("aaffbbcc");
        emvConfig.setPosEntry(5);                          // 接触界面输入方式
        emvConfig.setFallbackPosentry(0x80);
        
        // The library's result is passed straight back, so the caller decides what counts as
        // success.
        return mArqEmvFile.emvConfigSet(emvConfig);
    }

    /**
     * Sends ten AID records in order, tempAid1 to tempAid10, with one emvAidUpdate call each.
     * Returns 0 only when no call returns a negative value.
     */
    public int setEmvAid() {
        // Each record is a run of tag-length-value items. "9F0607" is tag 9F06 with length 7, so
        // the next 14 hex characters, A0000000041010, are its value; "DF160199" is tag DF16,
        // length 01, value 99. Summing the items gives 75 bytes for this record. The converter
        // does not check this layout, so a length byte that disagrees with its value shifts every
        // later item, and nothing in this class would notice.
        byte[] tempAid1 = hexStr2HexByte("9F0607A0000000041010"
        		+ "DF010100"
        		+ "9F08020002"
                + "DF1105FC5080A000"
                + "DF1205F85080F800"
                + "DF13050400000000"
                + "9F1B0400000000"   // 最低限额
                + "DF150400000000"
                + "DF160199"
                + "DF170199"
                + "DF14039F3704"
                + "DF180100");
        
        // Same item layout and order as tempAid1. Apart from the 9F06 value, only the DF11, DF12
        // and DF18 values differ.
        byte[] tempAid2 = hexStr2HexByte("9F0607A0000000043060"
        		+ "DF010100"
        		+ "9F08020002"
                + "DF1105FC5058A000"
                + "DF1205F85058F800"
                + "DF13050400000000"
                + "9F1B0400000000"   // 最低限额
                + "DF150400000000"
                + "DF160199"
                + "DF170199"
                + "DF14039F3704"
                + "DF180101");
        
        // tempAid3 to tempAid5 are identical except for the 9F06 value.
        byte[] tempAid3 = hexStr2HexByte("9F0607A0000000031010"
        		+ "DF010100"
        		+ "9F08020140"
                + "DF1105D84000A800"
                + "DF1205D84004F800"
                + "DF13050010000000"
                + "9F1B0400000000"   // 最低限额
                + "DF150400000000"
                + "DF160199"
                + "DF170199"
                + "DF14039F3704"
                + "DF180100");
        
        byte[] tempAid4 = hexStr2HexByte("9F0607A0000000032010"
        		+ "DF010100"
        		+ "9F08020140"
                + "DF1105D84000A800"
                + "DF1205D84004F800"
                + "DF13050010000000"
                + "9F1B0400000000"   // 最低限额
                + "DF150400000000"
                + "DF160199"
                + "DF170199"
                + "DF14039F3704"
                + "DF180100");
        
        byte[] tempAid5 = hexStr2HexByte("9F0607A0000000033010"
        		+ "DF010100"
        		+ "9F08020140"
                + "DF1105D84000A800"
                + "DF1205D84004F800"
                + "DF13050010000000"
                + "9F1B0400000000"   // 最低限额
                + "DF150400000000"
                + "DF160199"
                + "DF170199"
                + "DF14039F3704"
                + "DF180100");
        
        // Keeps tempAid3's DF13 value but has its own 9F08, DF11 and DF12 values.
        byte[] tempAid6 = hexStr2HexByte("9F0607A0000000651010"
        		+ "DF010100"
        		+ "9F08020200"
                + "DF1105FC6024A800"
                + "DF1205FC60ACF800"
                + "DF13050010000000"
                + "9F1B0400000000"   // 最低限额
                + "DF150400000000"
                + "DF160199"
                + "DF170199"
                + "DF14039F3704"
                + "DF180100");
        
        // Here the 9F06 item has length 08, so its value takes 16 hex characters. Four more items
        // (9F7B, DF19, DF20, DF21, each of length 06, so 9 bytes apiece) follow DF18, which makes
        // the record 112 bytes against tempAid1's 75. The length argument below follows from the
        // array, so nothing else needs changing when a record grows.
        byte[] tempAid7 = hexStr2HexByte("9F0608A000000333010101"
        		+ "DF010100"
        		+ "9F08020020"
                + "DF1105D84000A800"
                + "DF1205D84004F800"
                + "DF13050010000000"
                + "9F1B0400000000"   // 最低限额
                + "DF150400000000"
                + "DF160199"
                + "DF170199"
                + "DF14039F3704"
                + "DF180101"
                + "9F7B06000000100000"
                + "DF1906000000100000"
                + "DF2006000000100000"
                + "DF2106000000100000");
        
        // tempAid7 to tempAid10 differ only in the last byte of the 9F06 value.
        byte[] tempAid8 = hexStr2HexByte("9F0608A000000333010102"
        		+ "DF010100"
        		+ "9F08020020"
                + "DF1105D84000A800"
                + "DF1205D84004F800"
                + "DF13050010000000"
                + "9F1B0400000000"   // 最低限额
                + "DF150400000000"
                + "DF160199"
                + "DF170199"
                + "DF14039F3704"
                + "DF180101"
                + "9F7B06000000100000"
                + "DF1906000000100000"
                + "DF2006000000100000"
                + "DF2106000000100000");
        
        byte[] tempAid9 = hexStr2HexByte("9F0608A000000333010103"
        		+ "DF010100"
        		+ "9F08020020"
                + "DF1105D84000A800"
                + "DF1205D84004F800"
                + "DF13050010000000"
                + "9F1B0400000000"   // 最低限额
                + "DF150400000000"
                + "DF160199"
                + "DF170199"
                + "DF14039F3704"
                + "DF180101"
                + "9F7B06000000100000"
                + "DF1906000000100000"
                + "DF2006000000100000"
                + "DF2106000000100000");
        
        byte[] tempAid10 = hexStr2HexByte("9F0608A000000333010106"
        		+ "DF010100"
        		+ "9F08020020"
                + "DF1105D84000A800"
                + "DF1205D84004F800"
                + "DF13050010000000"
                + "9F1B0400000000"   // 最低限额
                + "DF150400000000"
                + "DF160199"
                + "DF170199"
                + "DF14039F3704"
                + "DF180101"
                + "9F7B06000000100000"
                + "DF1906000000100000"
                + "DF2006000000100000"
                + "DF2106000000100000");

        // Holds the latest update result, so the first negative value is the one returned.
        int ret;
        // A negative result ends the method at once, and the remaining records are not sent.
        // Records already sent are not rolled back by this method. Zero or positive results are
        // not kept, so the caller sees 0 even if some update returned a positive value.
        if ((ret = mArqEmvFile.emvAidUpdate(tempAid1, tempAid1.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvAidUpdate(tempAid2, tempAid2.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvAidUpdate(tempAid3, tempAid3.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvAidUpdate(tempAid4, tempAid4.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvAidUpdate(tempAid5, tempAid5.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvAidUpdate(tempAid6, tempAid6.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvAidUpdate(tempAid7, tempAid7.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvAidUpdate(tempAid8, tempAid8.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvAidUpdate(tempAid9, tempAid9.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvAidUpdate(tempAid10, tempAid10.length)) < 0) {
            return ret;
        }
        // Reached only when all ten updates returned zero or more.
        return 0;
    }

    /**
     * Sends twenty-three CAPK records through emvCapkUpdate, tempCapk1 first. Stops at the first
     * negative result and returns it; otherwise returns 0.
     */
    public int setEmvCapk() {
        // Each record has these items in order: 9F06 with a 5-byte value, 9F22 with one byte,
        // DF05, DF06, DF07, the long DF02 item, DF04 and DF03. DF02 uses the two-byte length form:
        // "8180" is 0x81 (one length byte follows) then 0x80, so 128 value bytes, or 256 hex
        // characters. In the same way "81B0" gives 176 bytes, "8190" gives 144 and "81F8" gives
        // 248. DF03 has length 0x14, which is 20 bytes.
        byte[] tempCapk1 = hexStr2HexByte("9F0605A0000000659F220109DF05083230313431323331"
        		+ "DF060101"
        		+ "DF070101DF028180B72A8FEF5B27F2B550398FDCC256F714BAD497FF56094B7408328CB626AA6F0E6A9DF8388EB9887BC930170BCC1213E90FC070D52C8DCD0FF9E10FAD36801FE93FC998A721705091F18BC7C98241CADC15A2B9DA7FB963142C0AB640D5D0135E77EBAE95AF1B4FEFADCF9C012366BDDA0455C1564A68810D7127676D493890BD"
        		+ "DF040103DF03144410C6D51C2F83ADFD92528FA6E38A32DF048D0A");
        
        byte[] tempCapk2 = hexStr2HexByte("9F0605A0000000659F220112DF05083230313431323331"
        		+ "DF060101"
        		+ "DF070101DF0281B0ADF05CD4C5B490B087C3467B0F3043750438848461288BFEFD6198DD576DC3AD7A7CFA07DBA128C247A8EAB30DC3A30B02FCD7F1C8167965463626FEFF8AB1AA61A4B9AEF09EE12B009842A1ABA01ADB4A2B170668781EC92B60F605FD12B2B2A6F1FE734BE510F60DC5D189E401451B62B4E06851EC20EBFF4522AACC2E9CDC89BC5D8CDE5D633CFD77220FF6BBD4A9B441473CC3C6FEFC8D13E57C3DE97E1269FA19F655215B23563ED1D1860D8681"
        		+ "DF040103DF0314874B379B7F607DC1CAF87A19E400B6A9E25163E8");
        
        byte[] tempCapk3 = hexStr2HexByte("9F0605A0000000659F220114DF05083230313631323331"
        		+ "DF060101"
        		+ "DF070101DF0281F8AEED55B9EE00E1ECEB045F61D2DA9A66AB637B43FB5CDBDB22A2FBB25BE061E937E38244EE5132F530144A3F268907D8FD648863F5A96FED7E42089E93457ADC0E1BC89C58A0DB72675FBC47FEE9FF33C16ADE6D341936B06B6A6F5EF6F66A4EDD981DF75DA8399C3053F430ECA342437C23AF423A211AC9F58EAF09B0F837DE9D86C7109DB1646561AA5AF0289AF5514AC64BC2D9D36A179BB8A7971E2BFA03A9E4B847FD3D63524D43A0E8003547B94A8A75E519DF3177D0A60BC0B4BAB1EA59A2CBB4D2D62354E926E9C7D3BE4181E81BA60F8285A896D17DA8C3242481B6C405769A39D547C74ED9FF95A70A796046B5EFF36682DC29"
        		+ "DF040103DF0314C0D15F6CD957E491DB56DCDD1CA87A03EBE06B7B");
        
        byte[] tempCapk4 = hexStr2HexByte("9F0605A0000003339F220101DF05083230313431323331"
        		+ "DF060101"
        		+ "DF070101DF028180BBE9066D2517511D239C7BFA77884144AE20C7372F515147E8CE6537C54C0A6A4D45F8CA4D290870CDA59F1344EF71D17D3F35D92F3F06778D0D511EC2A7DC4FFEADF4FB1253CE37A7B2B5A3741227BEF72524DA7A2B7B1CB426BEE27BC513B0CB11AB99BC1BC61DF5AC6CC4D831D0848788CD74F6D543AD37C5A2B4C5D5A93B"
        		+ "DF040103DF0314E881E390675D44C2DD81234DCE29C3F5AB2297A0");
        
        byte[] tempCapk5 = hexStr2HexByte("9F0605A0000003339F220102DF05083230313431323331"
        		+ "DF060101"
        		+ "DF070101DF028190A3767ABD1B6AA69D7F3FBF28C092DE9ED1E658BA5F0909AF7A1CCD907373B7210FDEB16287BA8E78E1529F443976FD27F991EC67D95E5F4E96B127CAB2396A94D6E45CDA44CA4C4867570D6B07542F8D4BF9FF97975DB9891515E66F525D2B3CBEB6D662BFB6C3F338E93B02142BFC44173A3764C56AADD202075B26DC2F9F7D7AE74BD7D00FD05EE430032663D27A57"
        		+ "DF040103DF031403BB335A8549A03B87AB089D006F60852E4B8060");
        
        byte[] tempCapk6 = hexStr2HexByte("9F0605A0000003339F220103DF05083230313431323331"
        		+ "DF060101"
        		+ "DF070101DF0281B0B0627DEE87864F9C18C13B9A1F025448BF13C58380C91F4CEBA9F9BCB214FF8414E9B59D6ABA10F941C7331768F47B2127907D857FA39AAF8CE02045DD01619D689EE731C551159BE7EB2D51A372FF56B556E5CB2FDE36E23073A44CA215D6C26CA68847B388E39520E0026E62294B557D6470440CA0AEFC9438C923AEC9B2098D6D3A1AF5E8B1DE36F4B53040109D89B77CAFAF70C26C601ABDF59EEC0FDC8A99089140CD2E817E335175B03B7AA33D"
        		+ "DF040103DF031487F0CD7C0E86F38F89A66F8C47071A8B88586F26");
        
        byte[] tempCapk7 = hexStr2HexByte("9F0605A0000003339F220104DF05083230313431323331"
        		+ "DF060101"
        		+ "DF070101DF0281F8BC853E6B5365E89E7EE9317C94B02D0ABB0DBD91C05A224A2554AA29ED9FCB9D86EB9CCBB322A57811F86188AAC7351C72BD9EF196C5A01ACEF7A4EB0D2AD63D9E6AC2E7836547CB1595C68BCBAFD0F6728760F3A7CA7B97301B7E0220184EFC4F653008D93CE098C0D93B45201096D1ADFF4CF1F9FC02AF759DA27CD6DFD6D789B099F16F378B6100334E63F3D35F3251A5EC78693731F5233519CDB380F5AB8C0F02728E91D469ABD0EAE0D93B1CC66CE127B29C7D77441A49D09FCA5D6D9762FC74C31BB506C8BAE3C79AD6C2578775B95956B5370D1D0519E37906B384736233251E8F09AD79DFBE2C6ABFADAC8E4D8624318C27DAF1"
        		+ "DF040103DF0314F527081CF371DD7E1FD4FA414A665036E0F5E6E5");
        
        byte[] tempCapk8 = hexStr2HexByte("9F0605A0000003339F220108DF05083230323031323331"
        		+ "DF060101"
        		+ "DF070101DF028190B61645EDFD5498FB246444037A0FA18C0F101EBD8EFA54573CE6E6A7FBF63ED21D66340852B0211CF5EEF6A1CD989F66AF21A8EB19DBD8DBC3706D135363A0D683D046304F5A836BC1BC632821AFE7A2F75DA3C50AC74C545A754562204137169663CFCC0B06E67E2109EBA41BC67FF20CC8AC80D7B6EE1A95465B3B2657533EA56D92D539E5064360EA4850FED2D1BF"
        		+ "DF040103DF0314EE23B616C95C02652AD18860E48787C079E8E85A");
        
        byte[] tempCapk9 = hexStr2HexByte("9F0605A0000003339F220109DF05083230313831323331"
        		+ "DF060101"
        		+ "DF070101DF0281B0EB374DFC5A96B71D2863875EDA2EAFB96B1B439D3ECE0B1826A2672EEEFA7990286776F8BD989A15141A75C384DFC14FEF9243AAB32707659BE9E4797A247C2F0B6D99372F384AF62FE23BC54BCDC57A9ACD1D5585C303F201EF4E8B806AFB809DB1A3DB1CD112AC884F164A67B99C7D6E5A8A6DF1D3CAE6D7ED3D5BE725B2DE4ADE23FA679BF4EB15A93D8A6E29C7FFA1A70DE2E54F593D908A3BF9EBBD760BBFDC8DB8B54497E6C5BE0E4A4DAC29E5"
        		+ "DF040103DF0314A075306EAB0045BAF72CDD33B3B678779DE1F527");
        
        byte[] tempCapk10 = hexStr2HexByte("9F0605A0000003339F22010ADF05083230313431323331"
        		+ "DF060101"
        		+ "DF070101DF028180B2AB1B6E9AC55A75ADFD5BBC34490E53C4C3381F34E60E7FAC21CC2B26DD34462B64A6FAE2495ED1DD383B8138BEA100FF9B7A111817E7B9869A9742B19E5C9DAC56F8B8827F11B05A08ECCF9E8D5E85B0F7CFA644EFF3E9B796688F38E006DEB21E101C01028903A06023AC5AAB8635F8E307A53AC742BDCE6A283F585F48EF"
        		+ "DF040103DF0314C88BE6B2417C4F941C9371EA35A377158767E4E3");
        
        byte[] tempCapk11 = hexStr2HexByte("9F0605A0000003339F22010BDF05083230313631323331"
        		+ "DF060101"
        		+ "DF070101DF0281F8CF9FDF46B356378E9AF311B0F981B21A1F22F250FB11F55C958709E3C7241918293483289EAE688A094C02C344E2999F315A72841F489E24B1BA0056CFAB3B479D0E826452375DCDBB67E97EC2AA66F4601D774FEAEF775ACCC621BFEB65FB0053FC5F392AA5E1D4C41A4DE9FFDFDF1327C4BB874F1F63A599EE3902FE95E729FD78D4234DC7E6CF1ABABAA3F6DB29B7F05D1D901D2E76A606A8CBFFFFECBD918FA2D278BDB43B0434F5D45134BE1C2781D157D501FF43E5F1C470967CD57CE53B64D82974C8275937C5D8502A1252A8A5D6088A259B694F98648D9AF2CB0EFD9D943C69F896D49FA39702162ACB5AF29B90BADE005BC157"
        		+ "DF040103DF0314BD331F9996A490B33C13441066A09AD3FEB5F66C");
        
        byte[] tempCapk12 = hexStr2HexByte("9F0605A0000000039F220101DF05083230313831323331"
        		+ "DF060101"
        		+ "DF070101DF028180C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F1228DA5C7470C055387100CB935A712C4E2864DF5D64BA93FE7E63E71F25B1E5F5298575EBE1C63AA617706917911DC2A75AC28B251C7EF40F2365912490B939BCA2124A30A28F54402C34AECA331AB67E1E79B285DD5771B5D9FF79EA630B75"
        		+ "DF040103DF0314D34A6A776011C7E7CE3AEC5F03AD2F8CFC5503CC");
        
        byte[] tempCapk13 = hexStr2HexByte("9F0605A0000000039F220107DF05083230313831323331"
        		+ "DF060101"
        		+ "DF070101DF028190A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F"
        		+ "DF040103DF0314B4BC56CC4E88324932CBC643D6898F6FE593B172");
        
        byte[] tempCapk14 = hexStr2HexByte("9F0605A0000000049F220103DF05083230313831323331"
        		+ "DF060101"
        		+ "DF070101DF028180C2490747FE17EB0584C88D47B1602704150ADC88C5B998BD59CE043EDEBF0FFEE3093AC7956AD3B6AD4554C6DE19A178D6DA295BE15D5220645E3C8131666FA4BE5B84FE131EA44B039307638B9E74A8C42564F892A64DF1CB15712B736E3374F1BBB6819371602D8970E97B900793C7C2A89A4A1649A59BE680574DD0B60145"
        		+ "DF040103DF03145ADDF21D09278661141179CBEFF272EA384B13BB");
        
        byte[] tempCapk15 = hexStr2HexByte("9F0605A0000000039F220108DF05083230313431323331"
        		+ "DF060101"
        		+ "DF070101DF0281B0D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B"
        		+ "DF040103DF031420D213126955DE205ADC2FD2822BD22DE21CF9A8");
        
        byte[] tempCapk16 = hexStr2HexByte("9F0605A0000000049F220104DF05083230313831323331"
        		+ "DF060101"
        		+ "DF070101DF028190A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5"
        		+ "DF040103DF0314381A035DA58B482EE2AF75F4C3F2CA469BA4AA6C");
        
        byte[] tempCapk17 = hexStr2HexByte("9F0605A0000000039F220109DF05083230313631323331"
        		+ "DF060101"
        		+ "DF070101DF0281F89D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6AE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28A140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41"
        		+ "DF040103DF03141FF80A40173F52D7D27E0F26A146A1C8CCB29046");
        
        byte[] tempCapk18 = hexStr2HexByte("9F0605A0000000049F220105DF05083230313431323331"
        		+ "DF060101"
        		+ "DF070101DF0281B0B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597"
        		+ "DF040103DF0314EBFA0D5D06D8CE702DA3EAE890701D45E274C845");
        
        // tempCapk19 and tempCapk21 carry the same 9F22 and DF02 values but different 9F06 and
        // DF03 values.
        byte[] tempCapk19 = hexStr2HexByte("9F0605A0000000039F220163DF05083230313831323331"
                   + "DF060101"
                   + "DF070101DF028190CF71F040528C9AF2BF4341C639B7F31BE1ABFF269633542CF22C03AB51570402C9CAFC14437AE42F4E7CAD00C9811B536DFF3792FACB86A0C7FAE5FA50AE6C42546C534EA3A11FBD2267F1CF9AC68874DC221ECB3F6334F9C0BB832C075C2961CA9BBB683BEC2477D12344E1B7D6DBE07B286FCF41A0F7F1F6F248A8C86398B7FA1C115111051DD01DF3ED08985705FD"
                   + "DF040103DF0314B2F6AF1DDC393BE17525D0EA7BF568BED5B71167");
           
        byte[] tempCapk20 = hexStr2HexByte("9F0605A0000000049F220106DF05083230313631323331"
        		+ "DF060101"
        		+ "DF070101DF0281F8CB26FC830B43785B2BCE37C81ED334622F9622F4C89AAE641046B2353433883F307FB7C974162DA72F7A4EC75D9D657336865B8D3023D3D645667625C9A07A6B7A137CF0C64198AE38FC238006FB2603F41F4F3BB9DA1347270F2F5D8C606E420958C5F7D50A71DE30142F70DE468889B5E3A08695B938A50FC980393A9CBCE44AD2D64F630BB33AD3F5F5FD495D31F37818C1D94071342E07F1BEC2194F6035BA5DED3936500EB82DFDA6E8AFB655B1EF3D0D7EBF86B66DD9F29F6B1D324FE8B26CE38AB2013DD13F611E7A594D675C4432350EA244CC34F3873CBA06592987A1D7E852ADC22EF5A2EE28132031E48F74037E3B34AB747F"
        		+ "DF040103DF0314F910A1504D5FFB793D94F3B500765E1ABCAD72D9");
        
        byte[] tempCapk21 = hexStr2HexByte("9F0605A0000000049F220163DF05083230313831323331"
        		+ "DF060101"
        		+ "DF070101DF028190CF71F040528C9AF2BF4341C639B7F31BE1ABFF269633542CF22C03AB51570402C9CAFC14437AE42F4E7CAD00C9811B536DFF3792FACB86A0C7FAE5FA50AE6C42546C534EA3A11FBD2267F1CF9AC68874DC221ECB3F6334F9C0BB832C075C2961CA9BBB683BEC2477D12344E1B7D6DBE07B286FCF41A0F7F1F6F248A8C86398B7FA1C115111051DD01DF3ED08985705FD"
        		+ "DF040103DF03146E5FF80CD0A1CC2E3249B9C198D43427CE874013");
        
        // The same text, byte for byte, as tempCapk14, so that record is passed to emvCapkUpdate a
        // second time. What happens on a repeat depends on emvCapkUpdate.
        byte[] tempCapk22 = hexStr2HexByte("9F0605A0000000049F220103DF05083230313831323331"
        		+ "DF060101"
        		+ "DF070101DF028180C2490747FE17EB0584C88D47B1602704150ADC88C5B998BD59CE043EDEBF0FFEE3093AC7956AD3B6AD4554C6DE19A178D6DA295BE15D5220645E3C8131666FA4BE5B84FE131EA44B039307638B9E74A8C42564F892A64DF1CB15712B736E3374F1BBB6819371602D8970E97B900793C7C2A89A4A1649A59BE680574DD0B60145"
        		+ "DF040103DF03145ADDF21D09278661141179CBEFF272EA384B13BB");
        
        // The same text, byte for byte, as tempCapk15, so that record is also sent twice.
        byte[] tempCapk23 = hexStr2HexByte("9F0605A0000000039F220108DF05083230313431323331"
        		+ "DF060101"
        		+ "DF070101DF0281B0D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B"
        		+ "DF040103DF031420D213126955DE205ADC2FD2822BD22DE21CF9A8");
        
        int ret;
        // Same stop-at-first-negative rule as setEmvAid. For example, if the tempCapk5 call
        // returns -1, the method returns -1 and tempCapk6 to tempCapk23 are never sent.
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk1, tempCapk1.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk2, tempCapk2.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk3, tempCapk3.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk4, tempCapk4.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk5, tempCapk5.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk6, tempCapk6.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk7, tempCapk7.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk8, tempCapk8.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk9, tempCapk9.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk10, tempCapk10.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk11, tempCapk11.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk12, tempCapk12.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk13, tempCapk13.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk14, tempCapk14.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk15, tempCapk15.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk16, tempCapk16.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk17, tempCapk17.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk18, tempCapk18.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk19, tempCapk19.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk20, tempCapk20.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk21, tempCapk21.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk22, tempCapk22.length)) < 0) {
            return ret;
        }
        if ((ret = mArqEmvFile.emvCapkUpdate(tempCapk23, tempCapk23.length)) < 0) {
            return ret;
        }
        // 0 here means none of the twenty-three calls returned a negative value; their individual
        // non-negative results are dropped.
        return 0;
    }
}
