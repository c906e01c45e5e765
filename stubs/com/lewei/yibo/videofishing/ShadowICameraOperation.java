package com.lewei.yibo.videofishing;

import com.calrora.ICameraOperation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the Wi-Fi camera and its native libraries (openal, socket, video_avi), which can't
 * be had here: a Robolectric shadow that gives the native members of ICameraOperation a body.
 * While its server runs, the camera serves the JPEG files of the folder named by the system
 * property camera.frames, in name order and round again, at about 15 frames a second. While its
 * command connection is open it takes a new Wi-Fi name or password, and its UART echoes what it
 * is sent. The recorder writes real MJPEG AVI files. It lies outside the instrumented package
 * com.calrora, so that it keeps the machine's real clock.
 */
@Implements(ICameraOperation.class)
public class ShadowICameraOperation {
	/** The camera's Wi-Fi settings. */
	public static String wifiName = null;
	public static String wifiPassword = null;

	private boolean connected = false;
	private boolean serving = false;
	private int frameIndex = 0;
	private long nextFrameTime = 0;
	private byte[] uartData = null;

	private int width, height, fps;
	private RandomAccessFile avi = null;
	private ByteArrayOutputStream aviIndex = null;
	private int frames, moviSize;

	@Implementation
	protected int iCameraInitSocket() {
		connected = true;
		return 1;
	}

	@Implementation
	protected int iCameraCloseSocket() {
		connected = false;
		return 1;
	}

	@Implementation
	protected void iCameraServerStart() {
		serving = true;
	}

	@Implementation
	protected void iCameraServerStop() {
		serving = false;
	}

	/** The next frame's JPEG bytes, or null when none is due. */
	@Implementation
	protected byte[] iCameraGetFrame() {
		String folder = System.getProperty("camera.frames");
		if (!serving || folder == null || System.currentTimeMillis() < nextFrameTime) {
			return null;
		}
		File[] list = new File(folder).listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
		if (list == null || list.length == 0) {
			return null;
		}
		Arrays.sort(list);
		nextFrameTime = System.currentTimeMillis() + 1000 / 15;
		try {
			return Files.readAllBytes(list[frameIndex++ % list.length].toPath());
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation
	protected int sendChangeName(String data) {
		if (connected) {
			wifiName = data;
		}
		return connected ? 1 : 0;
	}

	@Implementation
	protected int sendChangePassword(String data) {
		if (connected) {
			wifiPassword = data;
		}
		return connected ? 1 : 0;
	}

	@Implementation
	protected int sendClearPassword() {
		if (connected) {
			wifiPassword = null;
		}
		return connected ? 1 : 0;
	}

	@Implementation
	protected int sendReboot() {
		return connected ? 1 : 0;
	}

	@Implementation
	protected void iCameraInsertCmdData(byte[] cmdData, int dataSize, int type, byte command) {
		uartData = Arrays.copyOf(cmdData, dataSize);
	}

	@Implementation
	protected byte[] iCameraGetCmdData() {
		byte[] data = uartData;
		uartData = null;
		return data;
	}

	@Implementation
	protected void iCameraRecSetParams(int width, int height, int fps) {
		this.width = width;
		this.height = height;
		this.fps = fps;
	}

	@Implementation
	protected synchronized void iCameraRecStart(String address) {
		try {
			avi = new RandomAccessFile(address, "rw");
			avi.setLength(0);
			aviIndex = new ByteArrayOutputStream();
			frames = 0;
			moviSize = 0;
			avi.write(aviHeader());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Appends one 00dc chunk to movi and its entry to the index; nothing while not recording. */
	@Implementation
	protected synchronized void iCameraRecInsertData(byte[] data, int dataSize) {
		if (avi == null) {
			return;
		}
		ByteBuffer chunk = buffer(8 + dataSize + dataSize % 2);
		chunk.put("00dc".getBytes()).putInt(dataSize).put(data, 0, dataSize);
		ByteBuffer entry = buffer(16);
		entry.put("00dc".getBytes()).putInt(0x10).putInt(4 + moviSize).putInt(dataSize);
		try {
			avi.write(chunk.array());
			aviIndex.write(entry.array());
			moviSize += chunk.capacity();
			frames++;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes the index and the final counts and sizes; nothing while not recording. */
	@Implementation
	protected synchronized void iCameraRecStop() {
		if (avi == null) {
			return;
		}
		try {
			avi.write(buffer(8).put("idx1".getBytes()).putInt(aviIndex.size()).array());
			avi.write(aviIndex.toByteArray());
			avi.seek(0);
			avi.write(aviHeader());
			avi.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		avi = null;
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** RIFF AVI header, hdrl with avih and one MJPEG video strl, and the head of the movi list. */
	private byte[] aviHeader() {
		ByteBuffer b = buffer(224);
		b.put("RIFF".getBytes()).putInt(224 + moviSize + 16 * frames).put("AVI ".getBytes());
		b.put("LIST".getBytes()).putInt(192).put("hdrl".getBytes());
		b.put("avih".getBytes()).putInt(56).putInt(1000000 / fps).putInt(0).putInt(0)
				.putInt(0x10).putInt(frames).putInt(0).putInt(1).putInt(0)
				.putInt(width).putInt(height).position(b.position() + 16);
		b.put("LIST".getBytes()).putInt(116).put("strl".getBytes());
		b.put("strh".getBytes()).putInt(56).put("vidsMJPG".getBytes()).putInt(0).putInt(0)
				.putInt(0).putInt(1).putInt(fps).putInt(0).putInt(frames).putInt(0)
				.putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
				.putShort((short) width).putShort((short) height);
		b.put("strf".getBytes()).putInt(40).putInt(40).putInt(width).putInt(height)
				.putShort((short) 1).putShort((short) 24).put("MJPG".getBytes())
				.putInt(width * height * 3).position(b.position() + 16);
		b.put("LIST".getBytes()).putInt(4 + moviSize).put("movi".getBytes());
		return b.array();
	}
}
