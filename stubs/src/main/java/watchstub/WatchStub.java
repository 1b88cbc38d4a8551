/*
 * Stand-in for the watch, which these machines lack: it serves the watch's side of the serial
 * protocol on a pseudo-terminal, whose slave path the programs open as their port.
 */
package watchstub;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.jna.Library;
import com.sun.jna.Native;

public class WatchStub implements Runnable {
	interface LibC extends Library {
		LibC C = (LibC) Native.loadLibrary("c", LibC.class);

		int posix_openpt(int flags);

		int grantpt(int fd);

		int unlockpt(int fd);

		String ptsname(int fd);

		int open(String path, int flags);

		int read(int fd, byte[] buf, int count);

		int write(int fd, byte[] buf, int count);
	}

	private static final int O_RDWR = 2, O_NOCTTY = 0400;

	private final int deviceType, millivolts, master;
	private final String path;
	private final Map<Integer, Integer> settings = new ConcurrentHashMap<>();
	private volatile int[] clock;

	public WatchStub(int deviceType, int millivolts) {
		this.deviceType = deviceType;
		this.millivolts = millivolts;
		master = LibC.C.posix_openpt(O_RDWR | O_NOCTTY);
		if (master < 0 || LibC.C.grantpt(master) != 0 || LibC.C.unlockpt(master) != 0)
			throw new IllegalStateException("no pseudo-terminal");
		path = LibC.C.ptsname(master);
		// Kept open, so that reads go on when a program closes the port.
		if (LibC.C.open(path, O_RDWR | O_NOCTTY) < 0)
			throw new IllegalStateException("cannot open " + path);
	}

	/** The port to hand to the programs. */
	public String path() {
		return path;
	}

	/** year, month 1-12, day, weekday 0 = Sunday, hour, minute, second; null until it is set. */
	public int[] clock() {
		return clock;
	}

	public Integer setting(int id) {
		return settings.get(id);
	}

	/** CRC-CCITT, polynomial 0x1021, start 0xFFFF, each byte fed least significant bit first. */
	static int crc(byte[] frame, int length) {
		int crc = 0xFFFF;
		for (int j = 0; j < length; j++) {
			crc ^= (Integer.reverse(frame[j] & 0xFF) >>> 24) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1;
		}
		return crc;
	}

	private int next() {
		byte[] one = new byte[1];
		if (LibC.C.read(master, one, 1) != 1)
			throw new IllegalStateException("pseudo-terminal closed");
		return one[0] & 0xFF;
	}

	public void run() {
		while (true) {
			int b = next();
			if (b != 0x01) {
				System.out.println("not a frame start: " + b);
				continue;
			}
			byte[] frame = new byte[Math.max(next(), 6)];
			frame[0] = 1;
			frame[1] = (byte) frame.length;
			for (int i = 2; i < frame.length; i++)
				frame[i] = (byte) next();
			int n = frame.length - 2;
			if (crc(frame, n) != ((frame[n] & 0xFF) | (frame[n + 1] & 0xFF) << 8)) {
				System.out.println("wrong checksum: " + Arrays.toString(frame));
				continue;
			}
			answer(frame);
		}
	}

	private void answer(byte[] f) {
		switch (f[2]) {
		case 0x01:
			reply(0x02, deviceType);
			break;
		case 0x56:
			reply(0x57, 0, 0, 0, 0, millivolts & 0xFF, millivolts >> 8);
			break;
		case 0x26:
			clock = new int[] { (f[4] & 0xFF) << 8 | (f[5] & 0xFF), f[6], f[7], f[8], f[9], f[10], f[11] };
			System.out.printf("clock %04d-%02d-%02d weekday %d %02d:%02d:%02d%n", clock[0], clock[1],
					clock[2], clock[3], clock[4], clock[5], clock[6]);
			break;
		case 0x30:
			int id = (f[4] & 0xFF) | (f[5] & 0xFF) << 8;
			int value = f[6] == 1 ? f[7] & 0xFF : (f[7] & 0xFF) | (f[8] & 0xFF) << 8;
			settings.put(id, value);
			System.out.println("setting " + Integer.toHexString(id) + "=" + value);
			reply(0x31, f[4], f[5]);
			break;
		default:
			System.out.println("unknown message type: " + f[2]);
		}
	}

	private void reply(int type, int... payload) {
		byte[] frame = new byte[payload.length + 6];
		frame[0] = 1;
		frame[1] = (byte) frame.length;
		frame[2] = (byte) type;
		for (int i = 0; i < payload.length; i++)
			frame[4 + i] = (byte) payload[i];
		int crc = crc(frame, frame.length - 2);
		frame[frame.length - 2] = (byte) crc;
		frame[frame.length - 1] = (byte) (crc >> 8);
		LibC.C.write(master, frame, frame.length);
	}

	/** Arguments: device type (default 2) and battery millivolts (default 3856). */
	public static void main(String[] args) {
		WatchStub watch = new WatchStub(args.length > 0 ? Integer.parseInt(args[0]) : 2,
				args.length > 1 ? Integer.parseInt(args[1]) : 3856);
		System.out.println(watch.path());
		watch.run();
	}
}
