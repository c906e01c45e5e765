/*
 * Drives CmdSocket against a UDP socket bound to local port 50000, which takes the camera's part,
 * and collects the what codes of the messages it posts to a main-looper handler. Each test sends
 * one command and then waits with TestUtil.await, which also runs the looper, for the message that
 * reports the outcome. setUp and tearDown open and close both ends, so the port is free again for
 * the next test.
 */
package com.calrora;

import static com.tallator.TestUtil.await;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** The camera's UDP command peer is a socket on this machine, where the build points camera.address. */
@RunWith(RobolectricTestRunner.class)
public class CmdSocketTest {
	private Context context = RuntimeEnvironment.getApplication();
	private List<Integer> messages = new ArrayList<Integer>();
	private DatagramSocket camera;
	private CmdSocket cmdSocket;

	@Before
	public void setUp() throws Exception {
		// Bound before CmdSocket is made, so the first datagram it sends already has a receiver.
		camera = new DatagramSocket(50000, InetAddress.getByName("127.0.0.1"));
		cmdSocket = new CmdSocket(context, new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)));
	}

	@After
	public void tearDown() {
		cmdSocket.stopSocket();
		camera.close();
	}

	@Test
	public void answeredNameCommandGivesMessage0AndStoresTheName() throws Exception {
		// The test expects command 1 to go out as the text APNAME= followed by the name.
		cmdSocket.sendCommand(1, "FishCam", null, 0, 0, 0);
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		camera.receive(packet);
		assertEquals("APNAME=FishCam", new String(packet.getData(), 0, packet.getLength()));
		// The reply goes back to the packet's source address, CmdSocket's own port, so it is read
		// as the answer to this command.
		camera.send(new DatagramPacket("OK".getBytes(), 2, packet.getSocketAddress()));

		// Waits on both conditions, so neither assertion below runs before its result is there.
		await(() -> messages.size() == 1 && context.getSharedPreferences("DefaultWifiName",
				Context.MODE_PRIVATE).getString("DefaultWifiName", null) != null);
		assertEquals(0, (int) messages.get(0));
		assertEquals("FishCam", context.getSharedPreferences("DefaultWifiName", Context.MODE_PRIVATE)
				.getString("DefaultWifiName", null));
	}

	@Test
	public void silentCameraGivesMessage1() throws Exception {
		// Nothing reads or answers this time, and the test expects CmdSocket to give up on its own
		// and post 1.
		cmdSocket.sendCommand(2, null, "12345678", 0, 0, 0);

		await(() -> messages.size() == 1);
		assertEquals(1, (int) messages.get(0));
	}
}
