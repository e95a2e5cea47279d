/*
 * Computes a 16-bit CRC over a byte range with a 256-entry lookup table, taking one table step per
 * byte. The static initializer fills the table when the class is first used. crc16_byte folds a
 * single byte into a running value, and crc16 calls it once for each of len bytes starting at
 * offset. The class keeps no state besides the table, so calls are independent. A checksum over
 * data split across several buffers can be continued by passing the previous result back in as
 * crc. The starting value is chosen by the caller.
 */
package android.talmeria.arqII;

public class CRC16 {

	/**
	 * Lookup table indexed by the low byte of (crc XOR data byte); each entry is the 16-bit value
	 * XORed into the shifted register for that index. Entries above 32767 are written with a
	 * (short) cast, so they are stored as negative shorts. That is harmless because only the low
	 * 16 bits of each result survive the final cast in crc16_byte.
	 */
	private static short[] crc16_table = new short[256];

	static {
		// Runs once, at class initialization, before any checksum can be computed. Index 0 is
		// never assigned here and keeps Java's default of 0, so a byte that cancels the register's
		// low byte contributes nothing beyond the shift.
		crc16_table[1] = (short) 49345;
		crc16_table[2] = (short) 49537;
		crc16_table[3] = 320;
		crc16_table[4] = (short) 49921;
		crc16_table[5] = 960;
		crc16_table[6] = 640;
		crc16_table[7] = (short) 49729;
		crc16_table[8] = (short) 50689;
		crc16_table[9] = 1728;
		crc16_table[10] = 1920;
		crc16_table[11] = (short) 51009;
		crc16_table[12] = 1280;
		crc16_table[13] = (short) 50625;
		crc16_table[14] = (short) 50305;
		crc16_table[15] = 1088;
		crc16_table[16] = (short) 52225;
		crc16_table[17] = 3264;
		crc16_table[18] = 3456;
		crc16_table[19] = (short) 52545;
		crc16_table[20] = 3840;
		crc16_table[21] = (short) 53185;
		crc16_table[22] = (short) 52865;
		crc16_table[23] = 3648;
		crc16_table[24] = 2560;
		crc16_table[25] = (short) 51905;
		crc16_table[26] = (short) 52097;
		crc16_table[27] = 2880;
		crc16_table[28] = (short) 51457;
		crc16_table[29] = 2496;
		crc16_table[30] = 2176;
		crc16_table[31] = (short) 51265;
		crc16_table[32] = (short) 55297;
		crc16_table[33] = 6336;
		crc16_table[34] = 6528;
		crc16_table[35] = (short) 55617;
		crc16_table[36] = 6912;
		crc16_table[37] = (short) 56257;
		crc16_table[38] = (short) 55937;
		crc16_table[39] = 6720;
		crc16_table[40] = 7680;
		crc16_table[41] = (short) 57025;
		crc16_table[42] = (short) 57217;
		crc16_table[43] = 8000;
		crc16_table[44] = (short) 56577;
		crc16_table[45] = 7616;
		crc16_table[46] = 7296;
		crc16_table[47] = (short) 56385;
		crc16_table[48] = 5120;
		crc16_table[49] = (short) 54465;
		crc16_table[50] = (short) 54657;
		crc16_table[51] = 5440;
		crc16_table[52] = (short) 55041;
		crc16_table[53] = 6080;
		crc16_table[54] = 5760;
		crc16_table[55] = (short) 54849;
		crc16_table[56] = (short) 53761;
		crc16_table[57] = 4800;
		crc16_table[58] = 4992;
		crc16_table[59] = (short) 54081;
		crc16_table[60] = 4352;
		crc16_table[61] = (short) 53697;
		crc16_table[62] = (short) 53377;
		crc16_table[63] = 4160;
		crc16_table[64] = (short) 61441;
		crc16_table[65] = 12480;
		crc16_table[66] = 12672;
		crc16_table[67] = (short) 61761;
		crc16_table[68] = 13056;
		crc16_table[69] = (short) 62401;
		crc16_table[70] = (short) 62081;
		crc16_table[71] = 12864;
		crc16_table[72] = 13824;
		crc16_table[73] = (short) 63169;
		crc16_table[74] = (short) 63361;
		crc16_table[75] = 14144;
		crc16_table[76] = (short) 62721;
		crc16_table[77] = 13760;
		crc16_table[78] = 13440;
		crc16_table[79] = (short) 62529;
		crc16_table[80] = 15360;
		crc16_table[81] = (short) 64705;
		crc16_table[82] = (short) 64897;
		crc16_table[83] = 15680;
		crc16_table[84] = (short) 65281;
		crc16_table[85] = 16320;
		crc16_table[86] = 16000;
		crc16_table[87] = (short) 65089;
		crc16_table[88] = (short) 64001;
		crc16_table[89] = 15040;
		crc16_table[90] = 15232;
		crc16_table[91] = (short) 64321;
		crc16_table[92] = 14592;
		crc16_table[93] = (short) 63937;
		crc16_table[94] = (short) 63617;
		crc16_table[95] = 14400;
		crc16_table[96] = 10240;
		crc16_table[97] = (short) 59585;
		crc16_table[98] = (short) 59777;
		crc16_table[99] = 10560;
		crc16_table[100] = (short) 60161;
		crc16_table[101] = 11200;
		crc16_table[102] = 10880;
		crc16_table[103] = (short) 59969;
		crc16_table[104] = (short) 60929;
		crc16_table[105] = 11968;
		crc16_table[106] = 12160;
		crc16_table[107] = (short) 61249;
		crc16_table[108] = 11520;
		crc16_table[109] = (short) 60865;
		crc16_table[110] = (short) 60545;
		crc16_table[111] = 11328;
		crc16_table[112] = (short) 58369;
		crc16_table[113] = 9408;
		crc16_table[114] = 9600;
		crc16_table[115] = (short) 58689;
		crc16_table[116] = 9984;
		crc16_table[117] = (short) 59329;
		crc16_table[118] = (short) 59009;
		crc16_table[119] = 9792;
		crc16_table[120] = 8704;
		crc16_table[121] = (short) 58049;
		crc16_table[122] = (short) 58241;
		crc16_table[123] = 9024;
		crc16_table[124] = (short) 57601;
		crc16_table[125] = 8640;
		crc16_table[126] = 8320;
		crc16_table[127] = (short) 57409;
		crc16_table[128] = (short) 40961;
		crc16_table[129] = 24768;
		crc16_table[130] = 24960;
		crc16_table[131] = (short) 41281;
		crc16_table[132] = 25344;
		crc16_table[133] = (short) 41921;
		crc16_table[134] = (short) 41601;
		crc16_table[135] = 25152;
		crc16_table[136] = 26112;
		crc16_table[137] = (short) 42689;
		crc16_table[138] = (short) 42881;
		crc16_table[139] = 26432;
		crc16_table[140] = (short) 42241;
		crc16_table[141] = 26048;
		crc16_table[142] = 25728;
		crc16_table[143] = (short) 42049;
		crc16_table[144] = 27648;
		crc16_table[145] = (short) 44225;
		crc16_table[146] = (short) 44417;
		crc16_table[147] = 27968;
		crc16_table[148] = (short) 44801;
		crc16_table[149] = 28608;
		crc16_table[150] = 28288;
		crc16_table[151] = (short) 44609;
		crc16_table[152] = (short) 43521;
		crc16_table[153] = 27328;
		crc16_table[154] = 27520;
		crc16_table[155] = (short) 43841;
		crc16_table[156] = 26880;
		crc16_table[157] = (short) 43457;
		crc16_table[158] = (short) 43137;
		crc16_table[159] = 26688;
		crc16_table[160] = 30720;
		crc16_table[161] = (short) 47297;
		crc16_table[162] = (short) 47489;
		crc16_table[163] = 31040;
		crc16_table[164] = (short) 47873;
		crc16_table[165] = 31680;
		crc16_table[166] = 31360;
		crc16_table[167] = (short) 47681;
		crc16_table[168] = (short) 48641;
		crc16_table[169] = 32448;
		crc16_table[170] = 32640;
		crc16_table[171] = (short) 48961;
		crc16_table[172] = 32000;
		crc16_table[173] = (short) 48577;
		crc16_table[174] = (short) 48257;
		crc16_table[175] = 31808;
		crc16_table[176] = (short) 46081;
		crc16_table[177] = 29888;
		crc16_table[178] = 30080;
		crc16_table[179] = (short) 46401;
		crc16_table[180] = 30464;
		crc16_table[181] = (short) 47041;
		crc16_table[182] = (short) 46721;
		crc16_table[183] = 30272;
		crc16_table[184] = 29184;
		crc16_table[185] = (short) 45761;
		crc16_table[186] = (short) 45953;
		crc16_table[187] = 29504;
		crc16_table[188] = (short) 45313;
		crc16_table[189] = 29120;
		crc16_table[190] = 28800;
		crc16_table[191] = (short) 45121;
		crc16_table[192] = 20480;
		crc16_table[193] = (short) 37057;
		crc16_table[194] = (short) 37249;
		crc16_table[195] = 20800;
		crc16_table[196] = (short) 37633;
		crc16_table[197] = 21440;
		crc16_table[198] = 21120;
		crc16_table[199] = (short) 37441;
		crc16_table[200] = (short) 38401;
		crc16_table[201] = 22208;
		crc16_table[202] = 22400;
		crc16_table[203] = (short) 38721;
		crc16_table[204] = 21760;
		crc16_table[205] = (short) 38337;
		crc16_table[206] = (short) 38017;
		crc16_table[207] = 21568;
		crc16_table[208] = (short) 39937;
		crc16_table[209] = 23744;
		crc16_table[210] = 23936;
		crc16_table[211] = (short) 40257;
		crc16_table[212] = 24320;
		crc16_table[213] = (short) 40897;
		crc16_table[214] = (short) 40577;
		crc16_table[215] = 24128;
		crc16_table[216] = 23040;
		crc16_table[217] = (short) 39617;
		crc16_table[218] = (short) 39809;
		crc16_table[219] = 23360;
		crc16_table[220] = (short) 39169;
		crc16_table[221] = 22976;
		crc16_table[222] = 22656;
		crc16_table[223] = (short) 38977;
		crc16_table[224] = (short) 34817;
		crc16_table[225] = 18624;
		crc16_table[226] = 18816;
		crc16_table[227] = (short) 35137;
		crc16_table[228] = 19200;
		crc16_table[229] = (short) 35777;
		crc16_table[230] = (short) 35457;
		crc16_table[231] = 19008;
		crc16_table[232] = 19968;
		crc16_table[233] = (short) 36545;
		crc16_table[234] = (short) 36737;
		crc16_table[235] = 20288;
		crc16_table[236] = (short) 36097;
		crc16_table[237] = 19904;
		crc16_table[238] = 19584;
		crc16_table[239] = (short) 35905;
		crc16_table[240] = 17408;
		crc16_table[241] = (short) 33985;
		crc16_table[242] = (short) 34177;
		crc16_table[243] = 17728;
		crc16_table[244] = (short) 34561;
		crc16_table[245] = 18368;
		crc16_table[246] = 18048;
		crc16_table[247] = (short) 34369;
		crc16_table[248] = (short) 33281;
		crc16_table[249] = 17088;
		crc16_table[250] = 17280;
		crc16_table[251] = (short) 33601;
		crc16_table[252] = 16640;
		crc16_table[253] = (short) 33217;
		crc16_table[254] = (short) 32897;
		crc16_table[255] = 16448;
	}

	/**
	 * One table step: the register is shifted right by 8 and masked to its former high byte, then
	 * XORed with the table entry picked by the low byte of crc XOR data. Because & binds tighter
	 * than ^, the expression reads as ((crc >> 8) & 0xff) ^ table[(crc ^ data) & 0xff]. Both masks
	 * undo the sign extension of the short and byte operands. Example: crc 0x1234 with data 0x34
	 * gives shift part 0x12 and index 0x00; table[0] is 0, so the result is 0x0012.
	 */
	private static short crc16_byte(short crc, byte data) {
		return (short) (crc >> 8 & 0xff ^ crc16_table[(crc ^ data) & 0xff]);
	}

	/**
	 * Folds len bytes of buffer, from offset upward, into crc and returns the new value. offset
	 * and offset + len must stay inside buffer, or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static short crc16(short crc, byte[] buffer, int offset, int len) {

		// A null buffer is treated as no data, so the incoming crc comes back unchanged.
		if (buffer == null)
			return crc;
		int i = offset;

		// Post-decrement tests the old len, so the body runs exactly len times. A zero or negative
		// len skips the loop and returns crc untouched.
		while (len-- > 0)
			crc = crc16_byte(crc, buffer[i++]);

		return crc;
	}
}
