package android.talmeria.arqII;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.talmeria.sdk.mpos.EmvInitAndUpdateTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TerminalStandIn;

@RunWith(RobolectricTestRunner.class)
public class EmvParamStoreTest {
	private final ArqService service = new ArqService(new TerminalStandIn());
	private final ArqEmvFile file = new ArqEmvFile(RuntimeEnvironment.getApplication(), service);

	@After
	public void tearDown() {
		service.OnFinishService();
	}

	private static byte[] hex(String s) {
		return ArqConverts.hexStringToBytes(s);
	}

	@Test
	public void configSetThenGetReturnsTheSameValues() {
		EmvConfig set = new EmvConfig();
		set.setStatus(EmvConfig.Status.VISA_ENB);
		set.setTransRefConv(12345678);
		set.setTransCurrCode(978);
		set.setTermCountryCode(250);
		set.setDefaultDdol("9F3704");
		set.setDefaultTdol("9F02069F0306");
		set.setAcqId(123456789012L);
		set.setTerminalId("T1234567");
		set.setMerchantId("MERCHANT0000001");
		set.setMerchantName("Cafe du Port");
		set.icsOptUnSet(EmvConfig.ICS.AS_Support_PSE);
		set.terminalCapSet(EmvConfig.CAP.TC_CDA);
		set.setFallbackPosentry(0x92);
		assertEquals(0, file.emvConfigSet(set));

		EmvConfig got = new EmvConfig();
		assertEquals(0, file.emvConfigGet(got));
		assertEquals(EmvConfig.Status.VISA_ENB, got.getStatus());
		assertEquals(12345678, got.getTransRefConv());
		assertEquals(978, got.getTransCurrCode());
		assertEquals(250, got.getTermCountryCode());
		assertEquals("9F3704", got.getDefaultDdol());
		assertEquals("9F02069F0306", got.getDefaultTdol());
		assertEquals(123456789012L, got.getAcqId());
		assertEquals("T1234567", got.getTerminalId());
		assertEquals("MERCHANT0000001", got.getMerchantId());
		assertEquals("Cafe du Port", got.getMerchantName());
		assertEquals(false, got.icsOptGet(EmvConfig.ICS.AS_Support_PSE));
		assertEquals(true, got.terminalCapGet(EmvConfig.CAP.TC_CDA));
		assertEquals(0x92, got.getFallbackPosentry());
	}

	@Test
	public void aidsAndCapksListedDeletedAndCleared() throws Exception {
		for (String aid : new String[] {"A0000000031010", "A000000333010101"}) {
			byte[] rec = hex(EmvInitAndUpdateTest.aid(aid, "DF180100"));
			assertEquals(0, file.emvAidUpdate(rec, rec.length));
		}
		AidList aids = new AidList();
		assertEquals(0, file.emvAidGetAll(aids));
		assertEquals(2, aids.getAidNum());
		assertEquals("A000000333010101", aids.getAid(1));
		assertEquals(0, file.emvAidOper(ArqEmvFile.RemoveOper.Delete, "A0000000031010"));
		file.emvAidGetAll(aids);
		assertEquals(1, aids.getAidNum());
		assertEquals("A000000333010101", aids.getAid(0));
		assertEquals(0, file.emvAidOper(ArqEmvFile.RemoveOper.Clear, null));
		file.emvAidGetAll(aids);
		assertEquals(0, aids.getAidNum());

		for (String key : new String[] {"A00000000301", "A00000000409", "A00000000405"}) {
			byte[] rec = hex(EmvInitAndUpdateTest.capk(key.substring(0, 10), key.substring(10)));
			assertEquals(0, file.emvCapkUpdate(rec, rec.length));
		}
		CapkList capks = new CapkList();
		assertEquals(0, file.emvCapkGetAll(capks));
		assertEquals(3, capks.getCapkNum());
		assertEquals(0, file.emvCapkOper(ArqEmvFile.CapkOper.DEL_ALL_RID, 0, "A000000004"));
		file.emvCapkGetAll(capks);
		assertEquals(1, capks.getCapkNum());
		assertEquals("A000000003", capks.getCapkRid(0));
		assertEquals(1, capks.getCapkId(0));
		assertEquals(0, file.emvCapkOper(ArqEmvFile.CapkOper.DELETE, 1, "A000000003"));
		file.emvCapkGetAll(capks);
		assertEquals(0, capks.getCapkNum());
	}

	@Test
	public void blacklistedCardAndCertificateListedAndDeleted() {
		assertEquals(0, file.emvCardBlkUpdate("6222020000001234"));
		assertEquals(0, file.emvCertBlkUpdate("A000000333", 0x08, 123456));
		CardBlkList cards = new CardBlkList();
		assertEquals(0, file.emvCardBlkGetAll(cards));
		assertArrayEquals(new String[] {"6222020000001234"}, cards.getCardBlkCardNoList());
		CertBlkList certs = new CertBlkList();
		assertEquals(0, file.emvCertBlkGetAll(certs));
		assertEquals(1, certs.getCertBlkNum());
		assertEquals("A000000333", certs.getCertBlkRID(0));
		assertEquals(0x08, certs.getCertBlkIndex(0));
		assertEquals(123456, certs.getCertBlkSn(0));

		assertEquals(0, file.emvCardBlkDel(ArqEmvFile.RemoveOper.Delete, "6222020000001234"));
		assertEquals(0, file.emvCertBlkDel(ArqEmvFile.RemoveOper.Delete, "A000000333", 0x08, 123456));
		file.emvCardBlkGetAll(cards);
		file.emvCertBlkGetAll(certs);
		assertEquals(0, cards.getCardBlkNum());
		assertEquals(0, certs.getCertBlkNum());
	}

	@Test
	public void listsThatWereNeverFilledComeBackFromAParcel() {
		for (Parcelable list : new Parcelable[] {new CapkList(), new CertBlkList(), new CardBlkList(), new CandidateList()}) {
			Parcel p = Parcel.obtain();
			p.writeParcelable(list, 0);
			p.setDataPosition(0);
			assertNotNull(list.getClass().getSimpleName(), p.readParcelable(getClass().getClassLoader()));
			p.recycle();
		}
	}
}
