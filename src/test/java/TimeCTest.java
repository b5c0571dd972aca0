/*
 * Checks that TempsSys gives microseconds: within one second of currentTimeMillis times 1000, and
 * at least 50000 larger after a 50 ms sleep.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimeCTest {

	@Test
	void nativeClockGivesTheSystemTimeInMicroseconds() throws Exception {
		TimeC clock = new TimeC();
		long before = clock.TempsSys();
		assertEquals(System.currentTimeMillis() * 1000, before, 1000000);
		Thread.sleep(50);
		assertTrue(clock.TempsSys() - before >= 50000);
	}

}
