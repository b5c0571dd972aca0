/*
 * Checks that when a pending NACK's timer runs out, the running sniffer sends it again from itself
 * with the largest lo, lr and maxseq among the waiting receivers: 7, 9 and 30, from 3 and 7, 9 and
 * 2, 20 and 30.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TimersTest {

	@Test
	void pendingNackIsSentAgainWithTheHighestValuesWhenItsTimerRunsOut() throws Exception {
		Unicast_Sniffer us = new Unicast_Sniffer(Packets.LOCAL);
		us.nackPktHandler(Packets.nack("127.0.0.2", 7, 3, 9, 20));
		us.nackPktHandler(Packets.nack("127.0.0.3", 7, 7, 2, 30));
		Packets.receive(us.ds, 2000);	// the first NACK, forwarded at once
		((NackCache) us.TS.get("7")).timer = 3;
		// With the timer set to 3, it runs out soon after the thread starts, within the 5 s that
		// the loop below polls for the third entry.
		us.start();
		// on one machine the NACK sent again comes back to the running sniffer, from this node
		for (int i = 0; i < 50 && ((LinkedList) us.NS.get("7")).size() < 3; i++)
			Thread.sleep(100);
		Recepteur again = (Recepteur) ((LinkedList) us.NS.get("7")).get(2);
		assertEquals(List.of(us.srcId, 7L, 9L, 30L), List.of(again.RecepteurOriginaire, again.lo, again.lr, again.maxseq));
	}

}
