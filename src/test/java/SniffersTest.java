/*
 * Tests the unicast and multicast sniffers' handlers one at a time. Each input is built with
 * Packets, and each output is read from the sniffers' own sockets or from a socket that joined the
 * group. Every test starts with the static tables cleared and a new sniffer. Afterwards it closes
 * every socket, including the multicast sniffer's static one, so the next test can bind the same
 * ports again.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.net.MulticastSocket;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The sniffers' handlers, with no sniffer thread running: on one machine every message to port
 * 5000 or 5001 comes back to the sniffers' own sockets, where the tests read it.
 */
class SniffersTest {

	static final String LOCAL = Packets.LOCAL;

	Unicast_Sniffer us;

	@BeforeEach
	void sniffer() throws Exception {
		// These tables are static, so they are emptied here for each test to start with none.
		Unicast_Sniffer.NS.clear();
		Unicast_Sniffer.TS.clear();
		Unicast_Sniffer.LS.clear();
		us = new Unicast_Sniffer(LOCAL);
	}

	@AfterEach
	void close() {
		us.ds.close();
		us.rr.ds.close();
		// Only tests that build a Multicast_Sniffer open this static socket; the field stays
		// non-null after closing, and closing a DatagramSocket twice does nothing.
		if (Multicast_Sniffer.ds != null)
			Multicast_Sniffer.ds.close();
	}

	static ANEPacket repair(long seq) throws Exception {
		// A data-shaped packet: leading int 0, an int, the sequence number as a long, then two
		// longs, an int and a long; the tests read back only the sequence number.
		return Packets.make("127.0.0.9", LOCAL, 0, 0, seq, 0L, 0L, 0, 0L);
	}

	/**
	 * Skips the two leading ints and returns the long after them, e.g. 5 for make(src, dest, 0, 0,
	 * 5L).
	 */
	static long seqOfData(ANEPacket pkt) throws Exception {
		DataInputStream in = Packets.payload(pkt);
		in.readInt();
		in.readInt();
		return in.readLong();
	}

	@Test
	void dataIsForwardedToTheGroupAndLossesAreNacked() throws Exception {
		Multicast_Sniffer ms = new Multicast_Sniffer(us, LOCAL, Packets.GROUP);
		// this machine hands group datagrams only to sockets that joined: the test's takes port 4000
		Multicast_Sniffer.ds.close();
		MulticastSocket group = Packets.joinGroup(4000);
		// Walks 1, 2, 5, 2, 6: the jump from 2 to 5 is expected to NACK 3 and then 4, while the
		// repeated 2 and the step to 6 add none, so nothing else waits on the unicast socket
		// afterwards.
		for (long seq : new long[] {1, 2, 5, 2, 6}) {
			// seq is a long, so make writes it as 8 bytes, the width seqOfData reads.
			byte[] data = Packets.make("127.0.0.9", Packets.GROUP, 0, 0, seq).marshall();
			ms.dataPktHandler(data, data.length, seq);
			assertEquals(seq, seqOfData(Packets.receive(group, 2000)));
			// Runs only after sequence 5, reading the two NACKs in order.
			for (long lost = 3; seq == 5 && lost <= 4; lost++) {
				DataInputStream nack = Packets.payload(Packets.receive(us.ds, 2000));
				assertEquals(1, nack.readInt());
				assertEquals(lost, nack.readLong());
			}
		}
		assertNull(Packets.receive(us.ds, 500));
		assertEquals(Set.of("3", "4"), us.NS.keySet());
		assertEquals(Set.of("3", "4"), us.TS.keySet());
	}

	@Test
	void lossesAreStillFoundAfterTheStreamPauses() throws Exception {
		Multicast_Sniffer ms = new Multicast_Sniffer(us, LOCAL, Packets.GROUP);
		// Started as a thread this time, so packets come in through its socket on port 4000 rather
		// than through direct calls.
		ms.start();
		for (long seq : new long[] {2, 4}) {
			Packets.send(Packets.make("127.0.0.9", Packets.GROUP, 0, 0, seq).marshall(), 4000);
			DataInputStream nack = Packets.payload(Packets.receive(us.ds, 2000));
			assertEquals(1, nack.readInt());
			// Sequence 2 with nothing before it yields a NACK for 1, and sequence 4 after 2 yields
			// one for 3.
			assertEquals(seq - 1, nack.readLong());
			Thread.sleep(1000);	// the loss of 1 set a 750 ms timeout on the data socket
		}
		// Ending the session is expected to stop the thread's loop, which the join below checks
		// within 5 s.
		us.session_end = true;
		ms.join(5000);
		assertFalse(ms.isAlive());
	}

	@Test
	void firstNackIsForwardedLaterOnesJoinItsList() throws Exception {
		// The first NACK for sequence 7 is expected to go upstream at once, with its four longs
		// unchanged.
		us.nackPktHandler(Packets.nack("127.0.0.2", 7, 5, 9, 40));
		DataInputStream forwarded = Packets.payload(Packets.receive(us.ds, 2000));
		assertEquals(1, forwarded.readInt());
		assertEquals(List.of(7L, 5L, 9L, 40L), List.of(forwarded.readLong(), forwarded.readLong(), forwarded.readLong(), forwarded.readLong()));

		// Two more NACKs for 7 are handled without being forwarded.
		us.nackPktHandler(Packets.nack("127.0.0.3", 7, 1, 1, 1));
		us.nackPktHandler(Packets.nack("127.0.0.2", 7, 8, 2, 30));
		assertNull(Packets.receive(us.ds, 500));
		LinkedList list = (LinkedList) us.NS.get("7");
		assertEquals(2, list.size());
		Recepteur r = (Recepteur) list.get(0);
		assertEquals(List.of("127.0.0.2", 5L, 2L, 30L), List.of(r.RecepteurOriginaire, r.lo, r.lr, r.maxseq));
	}

	@Test
	void repairReachesEachReceiverWaitingForIt() throws Exception {
		us.nackPktHandler(Packets.nack("127.0.0.2", 7, 0, 0, 0));
		us.nackPktHandler(Packets.nack("127.0.0.3", 7, 0, 0, 0));
		us.rr.start();
		Packets.send(repair(99).marshall(), 5001);	// nobody waits for 99
		// The pause lets the unmatched repair be handled before session_end is set, so it is not
		// the one packet taken after.
		Thread.sleep(500);
		us.session_end = true;	// the repair receiver takes one more packet, then ends
		Packets.send(repair(7).marshall(), 5001);
		us.rr.join(5000);
		assertFalse(us.rr.isAlive());
		assertFalse(us.NS.containsKey("7"));
		assertFalse(us.TS.containsKey("7"));
		// 127.0.0.2 and 127.0.0.3 are this machine: both copies come to the receiver's own port
		for (int i = 0; i < 2; i++)
			assertEquals(7, seqOfData(Packets.receive(us.rr.ds, 2000)));
		// Exactly two copies are expected, one per waiting receiver, and none for 99.
		assertNull(Packets.receive(us.rr.ds, 500));
	}

	@Test
	void newNodeIsCountedOnceAndAnsweredToTheParent() throws Exception {
		for (int i = 0; i < 2; i++) {
			// Sent twice from the same node; each is expected to be answered upstream with leading
			// int 3, while the node is counted once.
			us.Init_RespPktHandler(Packets.make("127.0.0.2", LOCAL, 3));
			assertEquals(3, Packets.payload(Packets.receive(us.ds, 2000)).readInt());
		}
		assertEquals(Set.of("127.0.0.2"), us.LS.keySet());
		assertEquals(1, us.N);
	}

	@Test
	void congestionReportGoesOnOnceEveryNodeReported() throws Exception {
		for (String node : new String[] {"127.0.0.2", "127.0.0.3"}) {
			us.Init_RespPktHandler(Packets.make(node, LOCAL, 3));
			Packets.receive(us.ds, 2000);
		}
		// A congestion report (leading int 2, then longs and doubles) from the first of two
		// registered nodes is not expected to go on alone.
		us.CRPktHandler(Packets.make("127.0.0.2", LOCAL, 2, 3L, 0L, 50L, 0.0, 0L, 0L, 0.0));
		assertNull(Packets.receive(us.ds, 500));
		us.CRPktHandler(Packets.make("127.0.0.3", LOCAL, 2, 5L, 0L, 40L, 0.0, 0L, 0L, 0.0));
		DataInputStream report = Packets.payload(Packets.receive(us.ds, 2000));
		assertEquals(2, report.readInt());
		// The combined report is expected to carry 3, the smaller of 3 and 5, and then 40, the
		// smaller of 50 and 40; the long between them is not checked.
		assertEquals(3, report.readLong());
		report.readLong();
		assertEquals(40, report.readLong());
	}

	@Test
	void heartbeatTimeIsPrinted() throws Exception {
		String out = Packets.printed(() -> us.HBPktHandler(Packets.make("127.0.0.2", LOCAL, 5, 123456789L)));
		assertTrue(out.contains("HB Packet Received at123456789"));
	}

	@Test
	void publicSendersReachTheSniffers() throws Exception {
		// Each public sender is checked against the socket the tests read: INIT_RESP to the
		// unicast port, a repair to the repair port, and a NACK that is then passed to the
		// handler.
		new Init_session(Packets.GROUP).Init_Resp(LOCAL);
		assertEquals(3, Packets.payload(Packets.receive(us.ds, 2000)).readInt());

		ANEPacket repair = repair(7);
		new Unicast_Sender().SendRepair(LOCAL, repair);
		// Compared byte for byte after marshalling again, so the repair is expected to arrive
		// unchanged.
		assertArrayEquals(repair.marshall(), Packets.receive(us.rr.ds, 2000).marshall());

		new Nack_Sender().Send(LOCAL, 7, 1, 2, 3);
		// The NACK read off the socket goes to the handler, which is expected to record 1, 2 and 3
		// as lo, lr and maxseq.
		us.nackPktHandler(Packets.receive(us.ds, 2000));
		Recepteur r = (Recepteur) ((LinkedList) us.NS.get("7")).get(0);
		assertEquals(List.of(1L, 2L, 3L), List.of(r.lo, r.lr, r.maxseq));
	}

}
