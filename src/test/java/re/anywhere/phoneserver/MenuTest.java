/*
 * Each test drives a fresh activity by menu clicks, using a local socket from Host as the robot.
 * Tests that connect end by waiting until no receive worker is alive, so the next test does not
 * meet an old connection.
 */
package re.anywhere.phoneserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Send Command, Save Frames, Orientation and Exit, each through the menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own activity.
	 */
	private final PhoneServer activity = Robolectric.buildActivity(PhoneServer.class).setup().get();

	@Test
	public void sendCommandReachesTheRobotAndIsDroppedWithoutOne() throws Exception {
		// With no connection, the command sent next must be dropped instead of queued.
		NetView.stopServer();
		shadowOf(activity).clickMenuItem(R.id.SendCmd);
		Host.answer("up");
		assertTrue(NetView.commandQueue.isEmpty());

		try (Socket robot = Host.startServerWithRobot(activity)) {
			InputStream in = robot.getInputStream();
			// Skips the 11 start-up bytes "@J5\r\0@RL1\r\0" the server sends first.
			Host.read(in, 11);
			shadowOf(activity).clickMenuItem(R.id.SendCmd);
			// A leading space and a trailing newline, expected back as "FWD": trimmed and
			// uppercased.
			Host.answer(" fwd\n");
			// Keep-alive zero bytes may arrive before the command's '@'.
			Host.readUpTo(in, '@');
			assertEquals("FWD\r\0", Host.read(in, 5));
		}
		assertTrue(Host.idleUntil(() -> !Host.workerAlive(), 10000));
	}

	@Test
	public void saveFramesWritesSmallJpegsWhileOn() throws Exception {
		File folder = new File("/sdcard/DCIM/RAServer/");
		folder.delete(); // when empty: switching saving on makes it again
		shadowOf(activity).clickMenuItem(R.id.SaveFrames);
		assertTrue(folder.isDirectory());
		// Files already in the folder are left out when looking for saved frames and when cleaning
		// up.
		List<String> before = Arrays.asList(folder.list());
		try (Socket robot = Host.startServerWithRobot(activity)) {
			Host.send(activity, robot, "1");
			Host.send(activity, robot, "2"); // read once the first frame is shown and saved
			File saved = folder.listFiles(f -> !before.contains(f.getName()))[0];
			// An 8x6 frame is saved as a 240x160 JPEG, while the view shows it at its sent size.
			assertEquals(240, ImageIO.read(saved).getWidth());
			assertEquals(160, ImageIO.read(saved).getHeight());
			assertEquals(8, ((BitmapDrawable) NetView.singleton.getDrawable()).getBitmap().getWidth()); // shown as sent

			shadowOf(activity).clickMenuItem(R.id.SaveFrames);
			Host.send(activity, robot, "3");
			// Counted after frame 3, which arrived with saving switched off; frame 4 must add no
			// file.
			int count = folder.list().length;
			Host.send(activity, robot, "4");
			assertEquals(count, folder.list().length);
		}
		assertTrue(Host.idleUntil(() -> !Host.workerAlive(), 10000));
		// Deletes only the files this test added.
		for (File f : folder.listFiles(f -> !before.contains(f.getName()))) f.delete();
	}

	@Test
	public void orientationSwitchesBetweenLandscapeAndPortrait() {
		shadowOf(activity).clickMenuItem(R.id.Orientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// NetView.rotation follows each switch, landscape then portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, NetView.rotation);
		shadowOf(activity).clickMenuItem(R.id.Orientation);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, NetView.rotation);
	}

	@Test
	public void exitFinishesAndClosesTheConnection() throws Exception {
		try (Socket robot = Host.startServerWithRobot(activity)) {
			Host.read(robot.getInputStream(), 11);
			shadowOf(activity).clickMenuItem(R.id.Exit);
			assertTrue(activity.isFinishing());
			// -1 means the robot's stream reached its end, so Exit closed the connection.
			Host.readUpTo(robot.getInputStream(), -1);
		}
		assertTrue(Host.idleUntil(() -> !Host.workerAlive(), 10000));
	}

	@Test
	public void exitBeforeARobotConnectsFreesThePort() throws Exception {
		NetView.setPort(Host.freePort());
		// Clearing mainsocket and receivebusy makes the wait below see only this server's
		// listening state.
		Host.forget("mainsocket");
		NetView.receivebusy = false;
		shadowOf(activity).clickMenuItem(R.id.StartServer);
		assertTrue(Host.idleUntil(() -> NetView.receivebusy, 10000)); // listening
		shadowOf(activity).clickMenuItem(R.id.Exit);
		assertTrue(Host.idleUntil(() -> !Host.workerAlive(), 10000));
		// Binding the same port again throws unless Exit released it.
		new ServerSocket(NetView.port).close();
	}
}
