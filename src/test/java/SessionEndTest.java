/*
 * Tests the sniffer's session-end handling. Nodes are first registered with INIT_RESP packets
 * (leading int 3), and the test drains the copy the sniffer sends on for each. Session-end packets
 * (leading int 4) then arrive either through the running thread or by direct calls. The sniffer is
 * expected to end only once every registered node has sent one, writing the election file, and
 * then to send the end on to each node and upstream.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionEndTest {

	@BeforeEach
	void noNodes() {
		// Static state kept across sniffer instances, cleared so that nothing left by an earlier
		// test counts here.
		Unicast_Sniffer.LS.clear();
	}

	@Test
	void sessionEndEndsTheSniffer() throws Exception {
		Unicast_Sniffer us = new Unicast_Sniffer(Packets.LOCAL);
		us.Init_RespPktHandler(Packets.make("localhost", Packets.LOCAL, 3));
		Packets.receive(us.ds, 2000);	// the INIT_RESP sent on to the parent
		us.start();
		String out = Packets.printed(() -> {
			Packets.send(new byte[] {9, 0, 0, 0}, 5000);	// not the node's ANEP version: skipped
			Packets.send(Packets.make("127.0.0.2", Packets.LOCAL, 4).marshall(), 5000);
			// join waits up to 5 s for the thread to end after the only registered node's session
			// end.
			us.join(5000);
		});
		assertFalse(us.isAlive());
		assertTrue(out.contains("Session End"));
		assertEquals("0\n", Files.readString(new File("Multicast-Election.xls").toPath()));

		// A one-byte packet to port 5001 wakes the thread blocked there, which is expected to end
		// now that the session has ended.
		Packets.send(new byte[] {9}, 5001);
		us.rr.join(5000);
		assertFalse(us.rr.isAlive());
		us.ds.close();
		us.rr.ds.close();
	}

	@Test
	void sessionEndWaitsForEveryNodeThenIsSentOnToEach() throws Exception {
		Unicast_Sniffer us = new Unicast_Sniffer(Packets.LOCAL);
		for (String node : new String[] {"127.0.0.2", "127.0.0.3"}) {
			us.Init_RespPktHandler(Packets.make(node, Packets.LOCAL, 3));
			Packets.receive(us.ds, 2000);	// the INIT_RESP sent on to the parent
		}
		// Only one of the two nodes has ended, so the session stays open; the packet is expected
		// to go upstream to LOCAL, and nothing follows it.
		us.Session_End(Packets.make("127.0.0.2", Packets.LOCAL, 4));
		assertFalse(us.session_end);
		assertEquals(Packets.LOCAL, Packets.addresses(Packets.receive(us.ds, 2000)).destId);
		assertNull(Packets.receive(us.ds, 500));

		// The last node's end is expected to cause three sends, to both nodes and upstream,
		// collected here in any order.
		us.Session_End(Packets.make("127.0.0.3", Packets.LOCAL, 4));
		assertTrue(us.session_end);
		Set<String> to = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			ANEPacket sent = Packets.receive(us.ds, 2000);
			assertEquals(4, Packets.payload(sent).readInt());
			to.add(Packets.addresses(sent).destId);
		}
		assertEquals(Set.of("127.0.0.2", "127.0.0.3", Packets.LOCAL), to);
		us.ds.close();
		us.rr.ds.close();
	}

}
