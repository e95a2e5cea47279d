package android.talmeria.arqII;

/**
 * Amount prompt details received from the device; laid out as a PIN prompt: timeout, then type.
 */
public class AmtInputContent extends PinInputContent {
}
