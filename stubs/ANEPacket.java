import java.nio.ByteBuffer;
import java.util.Arrays;

/*
 * Stand-in of the active network node: an ANEP-style packet. The header holds the version byte,
 * a flags byte, then the header length and the packet length in bytes (unsigned shorts), then
 * the service name, the source and the three destination fields, each behind its length. The
 * payload follows the header up to the packet length.
 */
public class ANEPacket {

	static final byte VERSION = 1;
	static final int SOURCE = 1;
	static final int DESTINATION = 2;

	byte[][] fields;
	public byte[] payload;

	ANEPacket(byte[][] fields, byte[] payload) {
		this.fields = fields;
		this.payload = payload;
	}

	public byte[] marshall() {
		int headerLength = 6;
		for (byte[] field : fields)
			headerLength += 2 + field.length;
		ByteBuffer buffer = ByteBuffer.allocate(headerLength + payload.length);
		buffer.put(VERSION).put((byte) 0).putShort((short) headerLength).putShort((short) (headerLength + payload.length));
		for (byte[] field : fields)
			buffer.putShort((short) field.length).put(field);
		return buffer.put(payload).array();
	}

	/* Reads one packet from the start of data; bytes past its packet length are ignored. */
	public static ANEPacket unmarshall(byte[] data) throws BadANEPversionException {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		byte version = buffer.get();
		if (version != VERSION)
			throw new BadANEPversionException("ANEP version " + version + ", expected " + VERSION);
		buffer.get();
		int headerLength = buffer.getShort() & 0xffff;
		int packetLength = buffer.getShort() & 0xffff;
		byte[][] fields = new byte[5][];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new byte[buffer.getShort() & 0xffff];
			buffer.get(fields[i]);
		}
		return new ANEPacket(fields, Arrays.copyOfRange(data, headerLength, packetLength));
	}

}
