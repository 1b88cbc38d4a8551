/*
 * Runs the Linux Main against a WatchStub, which serves the watch's side of the serial protocol on
 * a pseudo-terminal from its own daemon thread. Before each test, everything Main prints to
 * standard output and error goes into one buffer, and the assertions check that text. The tests
 * cover a full main run and reopening the port, storing settings, an unknown port, bad replies and
 * the CRCs of two frames.
 */
package de.lantero.metawatch.linux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import purejavacomm.CommPortIdentifier;
import purejavacomm.SerialPort;
import watchstub.WatchStub;

public class MainTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * These are taken when JUnit builds the test instance, before capture swaps the streams, so
	 * restore can put the originals back.
	 */
	private final PrintStream stdout = System.out, stderr = System.err;

	@Before
	public void capture() {
		// Autoflush puts each println into the buffer at once, and one stream serves both out and
		// err, so stack traces and normal output land together.
		PrintStream printed = new PrintStream(out, true);
		System.setOut(printed);
		System.setErr(printed);
	}

	@After
	public void restore() {
		System.setOut(stdout);
		System.setErr(stderr);
	}

	private static WatchStub startWatch(int deviceType, int millivolts) {
		WatchStub watch = new WatchStub(deviceType, millivolts);
		Thread thread = new Thread(watch);
		// The stub's run loop never returns, so a daemon thread keeps it from holding the JVM open
		// after the tests.
		thread.setDaemon(true);
		thread.start();
		return watch;
	}

	@Test(timeout = 10000)
	public void mainReadsTypeAndVoltageAndSetsTheClock() throws Exception {
		// The stub sends 4100 as low byte 0x04 then high byte 0x10, which Main must print as 4.1
		// volts.
		WatchStub watch = startWatch(5, 4100);
		Main.main(new String[] { watch.path() });
		assertTrue(out.toString(), out.toString().contains("type=5"));
		assertTrue(out.toString(), out.toString().contains("battery voltage=4.1"));
		assertTrue(out.toString(), out.toString().contains("set RTC OK"));
		// The clock frame is decoded on the stub's thread, and its volatile field stays null until
		// then; the test timeout bounds this wait.
		while (watch.clock() == null)
			Thread.sleep(10);
		int[] clock = watch.clock();
		Calendar sent = Calendar.getInstance();
		sent.clear();
		// The stub keeps month 1-12 and weekday 0 = Sunday, while Calendar counts months from 0
		// and DAY_OF_WEEK from 1 = Sunday, hence both minus-one shifts.
		sent.set(clock[0], clock[1] - 1, clock[2], clock[4], clock[5], clock[6]);
		assertTrue(Math.abs(System.currentTimeMillis() - sent.getTimeInMillis()) < 5000);
		assertEquals(sent.get(Calendar.DAY_OF_WEEK) - 1, clock[3]);
		// The first run released the port, so a second run opens it again.
		Main.main(new String[] { watch.path() });
		assertFalse(out.toString(), out.toString().contains("PortInUseException"));
	}

	@Test(timeout = 10000)
	public void setNVValuesAreHeldByTheWatch() throws Exception {
		WatchStub watch = startWatch(2, 3856);
		SerialPort sp = (SerialPort) CommPortIdentifier.getPortIdentifier(watch.path()).open("test", 1000);
		Main.setNVByteValue(sp.getOutputStream(), sp.getInputStream(), 0x1234, (byte) 7);
		Main.setNVIntValue(sp.getOutputStream(), sp.getInputStream(), 0x2345, 0x1F2E);
		// The stub stores a setting before it sends the acknowledgement, so once both calls have
		// read their replies the values are already in its map.
		sp.close();
		assertEquals(Integer.valueOf(7), watch.setting(0x1234));
		assertEquals(Integer.valueOf(0x1F2E), watch.setting(0x2345));
		assertTrue(out.toString(), out.toString().contains("OK for 1234"));
		assertTrue(out.toString(), out.toString().contains("OK for 2345"));
	}

	@Test(timeout = 10000)
	public void unknownPortPrintsTheTrace() {
		Main.main(new String[] { "/dev/no-such-port" });
		assertTrue(out.toString(), out.toString().contains("NoSuchPortException"));
	}

	@Test(timeout = 10000)
	public void replyThatIsNotAFrameIsReported() throws Exception {
		// A lone 5 fails the 0x01 frame-start check. The second reply starts a frame but has type
		// 2, the device-type answer, instead of the 0x31 setting acknowledgement.
		Main.setNVByteValue(new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[] { 5 }), 0x1234, (byte) 7);
		Main.setNVByteValue(new ByteArrayOutputStream(), new ByteArrayInputStream(new byte[] { 1, 8, 2, 0 }), 0x1234,
				(byte) 7);
		assertTrue(out.toString(), out.toString().contains("wrong answer: 5"));
		assertTrue(out.toString(), out.toString().contains("wrong response type"));
	}

	@Test
	public void crcOfKnownFrames() {
		// The CRC is expected low byte first, as the stub also reads it, so this frame's checksum
		// is 0xD90B.
		assertArrayEquals(new byte[] { 0x0B, (byte) 0xD9 }, Main.crc(new byte[] { 1, 6, 1, 0 }));
		assertArrayEquals(new byte[] { (byte) 0x80, 0x7D },
				Main.crc(new byte[] { 1, 0x0E, 0x26, 0, 7, (byte) 0xEA, 0x0C, 0x11, 4, 0x13, 0x2F, 0x34 }));
	}
}
