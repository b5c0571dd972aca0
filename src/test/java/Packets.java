/*
 * Helpers the tests share. make writes values with DataOutputStream and wraps them with
 * TANet.makeANEPkt, and payload reads them back in the same order. send pushes raw bytes to a
 * loopback port, receive waits for one datagram and unmarshalls it, and addresses recovers a
 * packet's source and destination. joinGroup and printed set up group reception and capture
 * standard output.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

/**
 * The tests' packets, made and read through the node's TANet and ANEPacket, on the loopback.
 */
class Packets {

	static final String LOCAL = "127.0.0.1";
	static final String GROUP = "239.1.2.3";

	interface Action {
		void run() throws Exception;
	}

	/* A packet from src to dest whose payload holds the Integers, Longs and Doubles given, in order. */
	static ANEPacket make(String src, String dest, Object... values) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		// Any value that is not an Integer or a Long is cast to Double, so other types throw
		// ClassCastException; make(a, b, 1, 7L) gives a 12-byte payload, a 4-byte int then an
		// 8-byte long.
		for (Object value : values) {
			if (value instanceof Integer)
				dos.writeInt((Integer) value);
			else if (value instanceof Long)
				dos.writeLong((Long) value);
			else
				dos.writeDouble((Double) value);
		}
		// The destination fills all three destination fields, and the service name is always the
		// same bytes.
		return new TANet().makeANEPkt("MulticastS".getBytes(), src.getBytes(), dest.getBytes(), dest.getBytes(), dest.getBytes(), baos.toByteArray());
	}

	static ANEPacket nack(String from, long seq, long lo, long lr, long maxseq) throws IOException {
		// The payload is the leading int 1 followed by four longs, the layout the NACK tests read
		// back field by field.
		return make(from, LOCAL, 1, seq, lo, lr, maxseq);
	}

	static void send(byte[] data, int port) throws IOException {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(LOCAL), port));
		}
	}

	/* The next packet that the socket holds, or null when none comes in time. */
	static ANEPacket receive(DatagramSocket socket, int timeout) throws Exception {
		// A datagram longer than the 4000-byte buffer is cut short by receive.
		DatagramPacket p = new DatagramPacket(new byte[4000], 4000);
		socket.setSoTimeout(timeout);
		try {
			socket.receive(p);
		} catch (SocketTimeoutException e) {
			return null;
		} finally {
			// Setting the timeout back to 0, which blocks without limit, in finally keeps this
			// call's timeout off later receives on the same socket, including the sniffer's own
			// socket.
			socket.setSoTimeout(0);
		}
		// getData is the whole 4000-byte buffer; the trailing bytes are not read, because
		// unmarshall stops at the packet length in the header.
		return ANEPacket.unmarshall(p.getData());
	}

	static DataInputStream payload(ANEPacket pkt) {
		return new DataInputStream(new ByteArrayInputStream(pkt.payload));
	}

	static TANet addresses(ANEPacket pkt) {
		TANet net = new TANet();
		// recoverInfoFromANEPkt reads only from anepkt, so the packet must be stored there before
		// the call.
		net.anepkt = pkt;
		net.recoverInfoFromANEPkt();
		return net;
	}

	/* A socket at port joined to GROUP on the loopback. */
	static MulticastSocket joinGroup(int port) throws IOException {
		MulticastSocket socket = new MulticastSocket(port);
		// Joining on the loopback interface lets group datagrams sent on this machine reach the
		// socket.
		socket.joinGroup(new InetSocketAddress(GROUP, 0), NetworkInterface.getByInetAddress(InetAddress.getByName(LOCAL)));
		return socket;
	}

	/* What the action prints. */
	static String printed(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// The old stream is restored in finally, so printing goes back to normal even when the
		// action throws.
		System.setOut(new PrintStream(text, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return text.toString();
	}

}
