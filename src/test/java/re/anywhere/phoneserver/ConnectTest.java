/*
 * Drives the Connect menu item against a local ServerSocket standing in for the robot. The first
 * test starts that listener only after a second, so the client must keep retrying; it then expects
 * the first command bytes, shows one frame, closes, and waits for the worker to end and the hint
 * to return. The second test checks that malformed host:port input starts no worker and leaves the
 * hint.
 */
package re.anywhere.phoneserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	@Test
	public void connectRetriesUntilTheRobotListens() throws Exception {
		Host.forget("serversocket"); // no server started before
		PhoneServer activity = Robolectric.buildActivity(PhoneServer.class).setup().get();
		TextView hud1 = activity.findViewById(R.id.TextView01);
		// freePort closes its probe socket, so nothing listens on this port until the ServerSocket
		// below opens.
		int port = Host.freePort();
		shadowOf(activity).clickMenuItem(R.id.Connect);
		Host.answer("127.0.0.1:" + port);
		// The HUD changes as soon as answer has idled the looper, before any connection exists.
		assertEquals("TRYING TO CONNECT \nTO SERVER", hud1.getText().toString());
		Thread.sleep(1000); // the first tries find nobody listening
		try (ServerSocket listening = new ServerSocket(port)) {
			listening.setSoTimeout(10000);
			try (Socket robot = listening.accept()) {
				// Only the first five bytes are checked here; the server path in ServerTest sends
				// "@RL1\r\0" as well.
				assertEquals("@J5\r\0", Host.read(robot.getInputStream(), 5));
				Host.send(activity, robot, "1.5");
				NetView.setPort(port); // closes the connection
			}
		}
		// HUD1 is checked only after the worker has ended and the looper has run what it posted.
		assertTrue(Host.idleUntil(() -> !Host.workerAlive(), 10000));
		assertEquals("PRESS MENU FOR\nCONNECTION OPTIONS", hud1.getText().toString());
	}

	@Test
	public void connectIgnoresInputWithoutOneColonAndAValidPort() throws Exception {
		PhoneServer activity = Robolectric.buildActivity(PhoneServer.class).setup().get();
		// No colon, port 0, and a port that is not a number.
		for (String input : new String[] {"127.0.0.1", "127.0.0.1:0", "127.0.0.1:x"}) {
			shadowOf(activity).clickMenuItem(R.id.Connect);
			Host.answer(input);
			// Checked right after OK, so a worker that started and then stopped would also fail
			// here.
			assertFalse(input, Host.workerAlive());
			assertEquals("PRESS MENU FOR\nCONNECTION OPTIONS", ((TextView) activity.findViewById(R.id.TextView01)).getText().toString());
		}
	}
}
