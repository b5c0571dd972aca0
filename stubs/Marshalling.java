import java.io.ByteArrayOutputStream;

/*
 * Stand-in of the active network node: writes packet fields into a byte stream.
 */
public class Marshalling {

	public static void putByte(ByteArrayOutputStream out, byte b) {
		out.write(b);
	}

}
