package android.talmeria.arqII;

/**
 * Frame transport contract: one method sends a byte array and returns an int, the other returns a
 * received byte array.
 */
public interface DataTransmit {
	public int _arq_send_frame(byte[] buffer);

	public byte[] _arq_receive_frame();
}
