import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SessionEndTest {

	@Test
	void sessionEndIsSentOnAndEndsTheSniffer() throws Exception {
		Unicast_Sniffer us = new Unicast_Sniffer(Packets.LOCAL);
		us.Init_RespPktHandler(Packets.make("localhost", Packets.LOCAL, 3));
		Packets.receive(us.ds, 2000);	// the INIT_RESP sent on to the parent
		us.start();
		String out = Packets.printed(() -> {
			Packets.send(new byte[] {9, 0, 0, 0}, 5000);	// not the node's ANEP version: skipped
			Packets.send(Packets.make("127.0.0.2", Packets.LOCAL, 4).marshall(), 5000);
			us.join(5000);
		});
		assertFalse(us.isAlive());
		assertTrue(out.contains("Session End"));
		assertEquals("0\n", Files.readString(new File("Multicast-Election.xls").toPath()));

		ANEPacket first = Packets.receive(us.ds, 2000);
		ANEPacket second = Packets.receive(us.ds, 2000);
		assertEquals(4, Packets.payload(first).readInt());
		assertEquals(4, Packets.payload(second).readInt());
		assertEquals(Set.of("localhost", Packets.LOCAL), Set.of(Packets.addresses(first).destId, Packets.addresses(second).destId));

		Packets.send(new byte[] {9}, 5001);
		us.rr.join(5000);
		assertFalse(us.rr.isAlive());
	}

}
