/*
 * Sends short camera commands over UDP, each on its own background thread, and reports whether the
 * camera replied. The constructor opens one socket and resolves the host once. sendCommand picks a
 * payload by type, senddata sends it and waits for a reply, and stopSocket closes the socket,
 * after which sends fail and report 1. A name change that gets a reply is also saved in private
 * preferences.
 */
package com.calrora;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Sends single UDP commands to the camera's fixed host (the system property camera.address, or
 * 192.168.10.123) on port 50000. The result goes to the handler as
 * message 0 when a reply came back, or 1 otherwise.
 */
public class CmdSocket {
	private Handler handler = null;
	private Context context = null;

	private DatagramSocket udpsocket = null;
	private InetAddress Inetaddress = null;
	private DatagramPacket sendpacket = null;

	/**
	 * Shared by every type 3 call and refilled with the same 14 bytes before each send.
	 */
	private byte[] cmdBuffer = new byte[14];

	public CmdSocket(Context context, Handler mHandler) {
		this.context = context;
		this.handler = mHandler;
		socketinit();
	}

	/**
	 * Returns at once, so the handler message arrives later from the new thread. Only types 1 to 4
	 * send anything; any other value ends the thread with no message. wifiName is used only by
	 * type 1 and password only by type 2; frameRate, width and height are used by no type.
	 */
	public void sendCommand(final int cmdType, final String wifiName,
			final String password, final int frameRate, final int width,
			final int height) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String cmdString = null;
				switch (cmdType) {
				case 1:
					cmdString = "APNAME=" + wifiName;
					// getBytes uses the platform default charset, so a non-ASCII name is sent in
					// that encoding.
					if (senddata(cmdString.getBytes()) > 0) {
						handler.sendEmptyMessage(0);
						// Saved only after a reply, so a failed change leaves the stored default
						// as it was.
						setDefaultWifiName(wifiName);
					} else {
						handler.sendEmptyMessage(1);
					}
					break;
				case 2:
					cmdString = "APPASS=" + password;
					if (senddata(cmdString.getBytes()) > 0) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(1);
					}
					break;
				case 3:
					// Fixed payload with no parameters.
					cmdBuffer[0] = 0x00 + 0x43;
					cmdBuffer[1] = 0x00 + 0x6c;
					cmdBuffer[2] = 0x00 + 0x65;
					cmdBuffer[3] = 0x00 + 0x61;
					cmdBuffer[4] = 0x00 + 0x72;
					cmdBuffer[5] = 0x00 + 0x50;
					cmdBuffer[6] = 0x00 + 0x61;
					cmdBuffer[7] = 0x00 + 0x73;
					cmdBuffer[8] = 0x00 + 0x73;
					cmdBuffer[9] = 0x00 + 0x5f;
					cmdBuffer[10] = 0x00 + 0x5f;
					cmdBuffer[11] = 0x00 + 0x5f;
					cmdBuffer[12] = 0x00 + 0x5f;
					cmdBuffer[13] = 0x00 + 0x5f;
					if (senddata(cmdBuffer) > 0) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(1);
					}
					break;
				case 4:
					cmdString = "RestartServer_";
					if (senddata(cmdString.getBytes()) > 0) {
						handler.sendEmptyMessage(0);
					} else {
						handler.sendEmptyMessage(1);
					}
					break;
				default:
					break;
				}
			}
		}).start();
	}

	private void socketinit() {
		// 初始化socket和地址
		try {
			udpsocket = new DatagramSocket();
			Log.e("", " Socket 创建成功！");
		} catch (SocketException e) {
			Log.e("", " Socket 创建失败！");
			e.printStackTrace();
		}
		try {
			// Resolved once per instance, so a later change to the property does not affect it.
			Inetaddress = InetAddress.getByName(System.getProperty("camera.address", "192.168.10.123"));
			Log.e("", "Inetaddress 创建成功！");
		} catch (UnknownHostException e) {
			Log.e("", "Inetaddress 创建失败！");
			e.printStackTrace();
		}
	}

	public synchronized int senddata(byte[] buffer) {
		int result = 0;
		try {
			// Returns 1 only when a reply datagram arrived. Any IOException, including the receive
			// timeout, leaves 0. One command at a time, so each waits for its own reply.
			sendpacket = new DatagramPacket(buffer, buffer.length, Inetaddress,
					50000);
			udpsocket.send(sendpacket);

			byte[] data = new byte[1024];
			DatagramPacket packet = new DatagramPacket(data, data.length);
			udpsocket.setSoTimeout(500);
			udpsocket.receive(packet);
			// The reply is decoded with the default charset and only logged; its content never
			// changes the result.
			String backMessage = new String(data, 0, packet.getLength());
			Log.e("", backMessage);
			result = 1;
		} catch (IOException e) {
			Log.e("", "connect failed!");
		}
		return result;
	}

	public void stopSocket() {
		if (udpsocket != null)
			udpsocket.close();
	}

	private void setDefaultWifiName(String wifiName) {
		// The file and the key are both named DefaultWifiName, and commit writes on the sending
		// thread.
		SharedPreferences sp = context.getSharedPreferences("DefaultWifiName",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("DefaultWifiName", wifiName);
		edit.commit();
	}

}
