/*
 * Holds the SDK build identifier as one public string constant.
 */
package android.talmeria.arqII;

public class Version {
	public static final String VERSION = "RXSDK_Android_v2.2.6_20151118_release"; 	
}
