import com.talmeria.sdk.mpos.Await;
import com.talmeria.sdk.mpos.WtCallback;
import com.talmeria.sdk.mpos.WtDevContrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.TerminalStandIn;

/**
 * Runs a few of the SDK's jobs against the terminal stand-in and prints what comes back.
 * Started by the README's example command, under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

	@Test
	public void run() {
		TerminalStandIn terminal = new TerminalStandIn();
		WtDevContrl dev = WtDevContrl.getInstance();
		dev.initDev(RuntimeEnvironment.getApplication(), terminal);
		System.out.println("connected: " + dev.isConnected());

		final AtomicBoolean done = new AtomicBoolean();
		dev.getDevInfo(new WtCallback.WtGetDevInfoCallback() {
			@Override
			public void onGetDevInfo(String driveVer, String softwareVer, String sn) {
				System.out.println("driver version: " + driveVer + ", firmware: " + softwareVer + ", serial number: " + sn);
				done.set(true);
			}

			@Override
			public void onGetDevInfoErr() {
				System.out.println("device info failed");
				done.set(true);
			}
		});
		Await.until(done::get, 5000);

		dev.destroy();
		System.out.println("connected after destroy: " + dev.isConnected());
	}
}
