import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/*
 * Stand-in of the active network node: sends by UDP unicast, once init_socket has opened the
 * socket.
 */
public class ActiveSendUnicast {

	DatagramSocket socket;

	public void init_socket() throws SocketException {
		socket = new DatagramSocket();
	}

	public void write(String dest, int port, byte[] data, int len) throws IOException {
		socket.send(new DatagramPacket(data, len, InetAddress.getByName(dest), port));
	}

}
