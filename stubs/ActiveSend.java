import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.StandardSocketOptions;
import java.util.ArrayList;

/*
 * Stand-in of the active network node: sends by IP multicast. Each socket sends from the
 * interface whose address the system property multicast.interface names, else from the
 * system's default.
 */
public class ActiveSend {

	ArrayList<MulticastSocket> sockets = new ArrayList<MulticastSocket>();

	/* Opens a multicast socket and returns the handle that later writes pass. */
	public int init_socket(int socket, String group, int port) {
		try {
			MulticastSocket s = new MulticastSocket();
			String itf = System.getProperty("multicast.interface");
			if (itf != null)
				s.setOption(StandardSocketOptions.IP_MULTICAST_IF, NetworkInterface.getByInetAddress(InetAddress.getByName(itf)));
			sockets.add(s);
			return sockets.size() - 1;
		} catch (IOException e) {
			System.out.println(e);
			return -1;
		}
	}

	public void write(int socket, byte[] data, int len, String group, int port) throws IOException {
		sockets.get(socket).send(new DatagramPacket(data, len, InetAddress.getByName(group), port));
	}

}
