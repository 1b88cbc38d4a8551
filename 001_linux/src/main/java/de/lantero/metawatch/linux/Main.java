/*
 * Queries a device over a serial port, then sets its clock, and closes the port. Each outgoing
 * frame is raw bytes: start byte 1, total length, message type, options, then payload.
 * createMessage appends a two-byte CRC to the frame. Replies are read byte by byte in the same
 * layout, so the calls must run in order on one stream pair. Each reader must consume every byte
 * of its reply, or the next reader starts misaligned.
 */
package de.lantero.metawatch.linux;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import purejavacomm.CommPortIdentifier;
import purejavacomm.NoSuchPortException;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;

public class Main {
	public static void main(String[] args) {
		String port = "/dev/rfcomm0";
		if (0 != args.length) {
			port = args[0];
		}
		CommPortIdentifier.getPortIdentifiers();
		
		
		SerialPort sp=null;
		try {
			CommPortIdentifier cpi=CommPortIdentifier.getPortIdentifier(port);
			// The port is opened under an owner name, waiting up to 1000 ms if it is busy.
			sp=(SerialPort) cpi.open("linux_mwc", 1000);
			OutputStream os=sp.getOutputStream();
			InputStream is=sp.getInputStream();
			getID(os, is);
			getVoltage(os, is);
			sendRtcNow(os, is);
		} catch (NoSuchPortException e) {
			e.printStackTrace();
		} catch (PortInUseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after any caught exception too, so the port is released on every path.
			if (sp!=null)
				sp.close();
		}
	}

	private static void getID(OutputStream os, InputStream is)
			throws IOException {
		// Length 6 counts these four bytes plus the two CRC bytes.
		byte[] getid={1,6,1,0};
		byte[] msg=createMessage(getid);
		os.write(msg);
		int b=is.read();
		if (b!=1) {
			System.err.println("wrong answer: "+b);			
			return;
		}
		is.read();
		int type=is.read();
		if (type!=2)
			System.err.println("wrong response type");
		is.read();
		b=is.read();
		System.out.println("type="+b);
		// Consumes the reply's last two bytes, in the CRC position, so the next request starts
		// aligned.
		is.read();
		is.read();
	}

	private static void getVoltage(OutputStream os, InputStream is)
			throws IOException {
		byte[] getvoltage={1,6,86,0};
		byte[] msg=createMessage(getvoltage);
		os.write(msg);
		int b=is.read();
		if (b!=1) {
			System.err.println("wrong answer: "+b);			
			return;
		}
		int len=is.read();
		int type=is.read();
		if (type!=87)
			System.err.println("wrong response type");
		is.read();
		byte[] result=new byte[8];
		// len includes the four header bytes, so len-4 bytes follow; the 8-slot array fits len up
		// to 12.
		for (int i = 0; i < len-4; i++) {
			result[i]=(byte) is.read();
		}
		// Low byte first: bytes 0x10 and 0x0F give 16+256*15=3856, printed as 3.856.
		int volt=(result[4]&0xff)+256*(result[5]&0xff);
		System.out.println("battery voltage="+volt/1000f);
	}

	public static void sendRtcNow(OutputStream os, InputStream is) throws IOException {
		Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(Calendar.YEAR);
		byte[] setRTC = new byte[12];
		setRTC[0] = 0x01; // SOF
		setRTC[1] = (byte) (setRTC.length + 2); // Message Length, including CRC
		setRTC[2] = 0x26; // SetRTC
		setRTC[3] = 0; // options

		// The year goes high byte first, unlike the low-first id and value fields in the NV
		// setters.
		setRTC[4] = (byte) (year / 256);
		setRTC[5] = (byte) (year % 256);

		// Calendar months start at 0 and DAY_OF_WEEK has Sunday as 1, so these shifts give months
		// 1-12 and Sunday 0.
		setRTC[6] = (byte) (calendar.get(Calendar.MONTH) + 1);
		setRTC[7] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
		setRTC[8] = (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1);
		setRTC[9] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
		setRTC[10] = (byte) calendar.get(Calendar.MINUTE);
		setRTC[11] = (byte) calendar.get(Calendar.SECOND);

		byte[] msg=createMessage(setRTC);
		// Unlike the other requests, no reply is read here.
		os.write(msg);
		System.out.println("set RTC OK");
	}

	static void setNVByteValue(OutputStream os, InputStream is,int id, byte value)
			throws IOException {
		System.out.println("set NV value for id "+Integer.toHexString(id)+"="+value);
		byte[] nv = new byte[] { 0x01, 10, 0x30, 0x02, 0, 0, 0, 0 };
		nv[4]=(byte) (id % 256);
		// Low byte first: id 0x1234 becomes 0x34 then 0x12. nv[6] is the payload size, here one
		// byte.
		nv[5]=(byte) (id >> 8);
		nv[6]=1;
		nv[7]=value;
		byte[] msg=createMessage(nv);
		os.write(msg);
		int b=is.read();
		if (b!=1) {
			System.err.println("wrong answer: "+b);			
			return ;
		}
		is.read();
		int type=is.read();
		if (type!=0x31)
			System.err.println("wrong response type");
		else {
			int opt=is.read();
			if (opt!=0)
				System.out.println("error - options="+opt);
			int idl=is.read();
			int idh=is.read();
			is.read();
			is.read();
			// Rebuilds the id echoed in the reply from its low and high bytes.
			System.out.println("OK for "+Integer.toHexString((idh*256)+idl));
		}
	}

	static void setNVIntValue(OutputStream os, InputStream is,int id, int value)
	throws IOException {
		System.out.println("set NV value for id "+Integer.toHexString(id)+"="+value);
		byte[] nv = new byte[] { 0x01, 11, 0x30, 0x02, 0, 0, 0, 0,0 };
		nv[4]=(byte) (id % 256);
		nv[5]=(byte) (id >> 8);
		nv[6]=2;
		nv[7]=(byte) (value&0xff);
		// Only the low 16 bits of value are sent, low byte first.
		nv[8]=(byte) (value>>8);
		byte[] msg=createMessage(nv);
		os.write(msg);
		int b=is.read();
		if (b!=1) {
			System.err.println("wrong answer: "+b);			
			return ;
		}
		is.read();
		int type=is.read();
		if (type!=0x31)
			System.err.println("wrong response type");
		else {
			int opt=is.read();
			if (opt!=0)
				System.out.println("error - options="+opt);
			int idl=is.read();
			int idh=is.read();
			is.read();
			is.read();
			System.out.println("OK for "+Integer.toHexString((idh*256)+idl));
		}
	}
	

    private static byte[] createMessage(byte[] bytes) {
    	int length=bytes.length;
    	byte[] msg=new byte[length+2];
		byte[] crc = crc(bytes);
		System.arraycopy(bytes, 0, msg, 0, length);
		// The CRC is appended low byte first.
		msg[length] = crc[0];
		msg[length+1] = crc[1];
		return msg;
	}

	// CRC-CCITT (polynomial 0x1021, start value 0xFFFF), input bits taken LSB first
	public static byte[] crc(byte[] bytes) {
		byte[] result = new byte[2];
		// -1 is the start value 0xFFFF.
		short crc=-1;

		for (int j = 0; j < bytes.length; j++) {
			byte c = bytes[j];
			for (int i = 7; i >= 0; i--) {
				boolean c15 = ((crc >> 15 & 1) == 1);
				// Counting i down from 7 takes bit 0 of each byte first.
				boolean bit = ((c >> (7 - i) & 1) == 1);
				crc <<= 1;
				if (c15 ^ bit) {
					crc ^= 0x1021;
				}
			}
		}
		// Adding 0x10000 turns a negative short into its unsigned value: -2 gives 65534, stored as
		// 254 then 255. For a positive crc such as 0x1234, the byte casts drop the extra high bit,
		// still giving 0x34 then 0x12.
		int crc2=crc+0x10000;
		result[0] = (byte) (crc2 % 256);
		result[1] = (byte) (crc2 / 256);
		return result;
	}
}
