/*
 * Starts the service through the node's main, with the loopback as source and the group as
 * destination, and expects a start line, a multicast packet with leading int 3, ports 4000, 5000
 * and 5001 held, and the election file created.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.junit.jupiter.api.Test;

class MulticastSTest {

	@Test
	void nodeStartsTheServiceWhichSendsInitReq() throws Exception {
		File election = new File("Multicast-Election.xls");
		// Deleted first so that the final exists check can only pass if the service created the
		// file.
		election.delete();
		MulticastSocket receiver = Packets.joinGroup(5432);
		String out = Packets.printed(() -> ActiveNode.main(new String[] {Packets.LOCAL, Packets.GROUP}));
		assertTrue(out.contains("Multicast Service Start"));

		ANEPacket initReq = Packets.receive(receiver, 5000);
		assertEquals(3, Packets.payload(initReq).readInt());
		TANet net = Packets.addresses(initReq);
		assertEquals(InetAddress.getLocalHost().getHostAddress(), net.srcId);
		assertEquals(Packets.GROUP, net.destId);

		for (int port : new int[] {4000, 5000, 5001})
			assertThrows(BindException.class, () -> new DatagramSocket(port));
		assertTrue(election.exists());
	}

}
