/*
 * Talks to a watch over a serial port: main opens the named port, then asks for the device type,
 * reads the battery voltage and sets the watch clock to the host's current time, in that order.
 * Every request frame starts with 0x01, then the total frame length, a message type and an options
 * byte, and createMessage appends a two-byte checksum from crc, low byte first. Methods that
 * expect a reply write a frame, spin until a byte is available, then read and check the reply
 * field by field, printing mismatches. All replies share one input stream, so each exchange must
 * be read to its end before the next request.
 */
package de.lantero.metawatch.windows;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;

/**
 * Diese Klasse ermöglicht die Kommunikation mit der Watch. Der Port muss
 * natürlich frei sein. Die metaWatch lit Software darf also nicht laufen!
 * 
 * Nun kann man Funktionen definieren, die eine Message schicken und eine
 * bestimmte Zahl an Bytes bekommen. Wenn mehrere Versionen dieser Messages
 * über das Protokoll laufen, dann fängt die definierte Funktion diese dumm ab.
 */
public class Main {
	public static void main(String[] args) {

		// The first command-line argument, if any, replaces the default port name.
		String port = "COM6";
		if (0 != args.length) {
			port = args[0];
		}
		
		@SuppressWarnings("rawtypes")
		Enumeration portIdentifiers = CommPortIdentifier.getPortIdentifiers();
		SerialPort sp = null;

		try {
			CommPortIdentifier cpi = null;
			// If several identifiers match, the last one is kept; if none match, the lookup below
			// throws NoSuchPortException, which the catch block prints.
			while (portIdentifiers.hasMoreElements()) {
				CommPortIdentifier identifier = (CommPortIdentifier) portIdentifiers.nextElement();
				if (identifier.getName().equals(port)) {
					cpi = identifier;
					System.out.println("got specified serial port: " + port);
				}
			}
			if (null == cpi) {

				cpi = CommPortIdentifier.getPortIdentifier(port);
			}

			// Waits up to 1000 ms for another owner to release the port, otherwise
			// PortInUseException is thrown.
			sp = (SerialPort) cpi.open("windows_mwc", 1000);
			sp.setOutputBufferSize(1);
			// With timeout and threshold disabled, read() blocks until a byte arrives, so the
			// readers below wait for every byte they expect.
			sp.disableReceiveTimeout();
			sp.disableReceiveThreshold();
			OutputStream os = sp.getOutputStream();
			InputStream is = sp.getInputStream();

			getID(os, is);
			getVoltage(os, is);
			sendRtcNow(os);

			is.close();
			os.close();
			sp.removeEventListener();
		} catch (NoSuchPortException e) {
			e.printStackTrace();
		} catch (PortInUseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the port even when an exchange threw.
			if (null != sp)
				sp.close();
		}
	}

	private static void getID(OutputStream os, InputStream is) throws IOException {
		// Start 0x01, total length 6 (four bytes plus two checksum bytes), type 0x01, options 0.
		byte[] getid = { 0x01, 0x06, 0x01, 0x00 };
		byte[] msg = createMessage(getid);
		os.write(msg);
		os.flush();
		int c = is.available();
		// Busy-waits with no time limit for the first reply byte.
		while (0 == c) {
			c = is.available();
		}

		// antworten
		int b = is.read();
		if (b != 0x01) {
			System.err.println("wrong answer: " + b);
			return;
		}
		int len = is.read();
		// 7 is four header bytes, one type byte and two checksum bytes; a mismatch is only printed
		// and reading goes on.
		if (len != 7) {
			System.err.println("wrong response length " + len);
		}
		int responseType = is.read();
		if (responseType != 2) {
			System.err.println("wrong response type (" + responseType + ")");
		}
		int options = is.read();
		if (0 != options) {
			System.err.println("wrong options value " + options);
		}
		b = is.read();
		System.out.println("type=" + b);
		// These two reads consume the checksum without checking it.
		is.read(); // drop
		is.read();
	}

	private static void getVoltage(OutputStream os, InputStream is) throws IOException {
		byte[] getvoltage = { 0x01, 0x06, 0x56, 0x00 };
		byte[] msg = createMessage(getvoltage);
		os.write(msg);
		os.flush();
		int c = is.available();
		while (0 == c) {
			c = is.available();
		}

		// antworten
		int b = is.read();
		if (b != 0x01) {
			System.err.println("wrong answer: " + b);
			return;
		}
		int len = is.read();
		if (len != 12) {
			System.out.println("wrong response length " + len);
		}
		int type = is.read();
		if (type != 87) {
			System.err.println("wrong response type (" + type + ")");
		}
		int options = is.read();
		if (0 != options) {
			System.err.println("wrong options value " + options);
		}
		byte[] result = new byte[8];
		// Reads the rest of the frame, checksum included: for length 12 that is 8 bytes, filling
		// result.
		for (int i = 0; i < len - 4; i++) {
			result[i] = (byte) is.read();
		}
		// bytes are unsigned on the wire
		int volt = (result[4] & 0xff) + (result[5] & 0xff) * 256;
		// result[4] is the low byte and result[5] the high byte, scaled down by 1000: 0xE8 and
		// 0x0F give 232 + 15*256 = 4072, printed as 4.072.
		System.out.println("battery voltage=" + volt / 1000f);
	}

	public static void sendRtcNow(OutputStream os) throws IOException {
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);

		byte[] setRTC = new byte[12];
		setRTC[0] = 0x01;
		// 14 is the 12 payload bytes plus the two checksum bytes createMessage adds.
		setRTC[1] = (byte) (setRTC.length + 2);
		setRTC[2] = 0x26;
		setRTC[3] = 0x00; // this byte.MinValue appended to specify no
									// response desired

		setRTC[4] = (byte) (year / 256); // year (high)
		// The year goes high byte first, unlike the checksum and the NV id, which go low byte
		// first.
		setRTC[5] = (byte) (year % 256); // year (low)
		// Calendar months count from 0, so adding 1 sends 1 to 12.
		setRTC[6] = (byte) (calendar.get(Calendar.MONTH) + 1); // month
		setRTC[7] = (byte) calendar.get(Calendar.DATE); // day
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so 0 to 6 is sent.
		setRTC[8] = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1); // day of
																		// week

		setRTC[9] = (byte) calendar.get(Calendar.HOUR_OF_DAY); // hours
		setRTC[10] = (byte) calendar.get(Calendar.MINUTE); // minutes
		setRTC[11] = (byte) calendar.get(Calendar.SECOND); // seconds

		byte[] msg = createMessage(setRTC);
		os.write(msg);
		os.flush();
		System.out.println("set RTC OK");
	}

  static void setNVByteValue(OutputStream os, InputStream is, int id, byte value) throws IOException {
    System.out.println("set NV value for id " + Integer.toHexString(id) + "=" + value);
    // Total length 10 is eight bytes plus checksum; the id fills bytes 4 and 5, low first, and one
    // data byte follows the length byte.
    byte[] nv = { 0x01, 0x0a, 0x30, 0x02, 0, 0, 0x00, 0 };
    nv[4] = (byte) (id % 256); // ID lo byte
    nv[5] = (byte) (id >> 8); // idhi byte
    nv[6] = 1; // length
    nv[7] = value;
    byte[] msg = createMessage(nv);

    os.write(msg);
    os.flush();
    int c = is.available();
    while (0 == c) {
      c = is.available();
    }

    // antworten
    int b = is.read();
    // On a wrong start byte or type this returns without reading the rest of the reply, so those
    // bytes stay in the stream.
    if (b != 0x01) {
      System.err.println("wrong answer: " + b);
      return;
    }
    is.read(); // length
    int type = is.read();
    if (type != 0x31) {
      System.err.println("wrong response type (" + type + ")");
      return;
    }
    int opt = is.read();
    if (opt != 0x00) {
      System.out.println("error - options=" + opt);
    }
    int idl = is.read();
    int idh = is.read();
    is.read(); // crc lo
    is.read(); // crc hi

    // Rebuilds the echoed id: idl 0x34 and idh 0x12 print 1234.
    System.out.println("OK for " + Integer.toHexString(idh * 256 + idl));

  }

  static void setNVIntValue(OutputStream os, InputStream is, int id, int value) throws IOException {
    System.out.println("set NV value for id " + Integer.toHexString(id) + "=" + value);
    // Total length 11 for two data bytes; the value is sent low byte first, so 300 becomes 0x2C,
    // 0x01.
    byte[] nv = { 0x01, 0x0b, 0x30, 0x02, 0, 0, 0x00, 0, 0 };
    nv[4] = (byte) (id % 256); // ID lo byte
    nv[5] = (byte) (id >> 8); // idhi byte
    nv[6] = 2; // length
    nv[7] = (byte) (value & 0xff);
    nv[8] = (byte) (value >> 8);

    byte[] msg = createMessage(nv);

    os.write(msg);
    os.flush();
    int c = is.available();
    while (0 == c) {
      c = is.available();
    }

    // antworten
    int b = is.read(); // 01
    // The reply is parsed exactly as in setNVByteValue.
    if (b != 0x01) {
      System.err.println("wrong answer: " + b);
      return;
    }
    is.read(); // length
    int type = is.read();
    if (type != 0x31) {
      System.err.println("wrong response type (" + type + ")");
      return;
    }
    int opt = is.read();
    if (opt != 0x00) {
      System.out.println("error - options=" + opt);
    }
    int idl = is.read();
    int idh = is.read();
    is.read(); // crc lo
    is.read(); // crc hi

    System.out.println("OK for " + Integer.toHexString(idh * 256 + idl));

  }

  /**
   * Baut den Nachrichtenbyte-String zusammen (inkl. CRC-Prüfsumme).
   * 
   * @param bytes payload des Message-Objekts
   * @return die Bytes, die über die Seriell-Schnittstelle gesendet werden
   *         müssen
   */
  private static byte[] createMessage(byte[] bytes) {
    int length = bytes.length;
    // The payload is copied unchanged, so its second byte must already count the two checksum
    // bytes added here.
    byte[] msg = new byte[length + 2];
    byte[] crc = crc(bytes);
    System.arraycopy(bytes, 0, msg, 0, length);
    msg[length] = crc[0];
    msg[length + 1] = crc[1];
    return msg;
  }

  public static byte[] crc(byte[] bytes) {
    byte[] result = new byte[2];
    // The register starts at 0xffff; each byte is fed least significant bit first, and after a
    // left shift 0x1021 is XORed in when the old bit 15 differs from the input bit.
    short crc = (short) 0xffff;
    for (byte c : bytes) {
      for (int i = 7; i >= 0; i--) {
        boolean c15 = ((crc >> 15) & 1) == 1;
        boolean bit = ((c >> (7 - i)) & 1) == 1;
        crc = (short) (crc << 1);
        if (c15 ^ bit) {
          crc = (short) (crc ^ 0x1021);
        }
      }
    }
    // crc is sign-extended; subtracting 0xffff0000 (int -65536) adds 65536, so crc -2 gives 65534
    // and bytes 0xFE, 0xFF, while 0x1234 gives 0x11234 and bytes 0x34, 0x12.
    int crc2 = crc - 0xffff0000;
    result[0] = (byte) (crc2 % 256);
    result[1] = (byte) (crc2 / 256);
    return result;
  }
}
