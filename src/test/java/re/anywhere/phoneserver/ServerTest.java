package re.anywhere.phoneserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	static final String TEXT = "$RBT,8:6,120000,%s,2.3522,0,0,0,270.5,3,7:9*00";

	@Test
	public void startServerShowsRobotFramesAndPosition() throws Exception {
		PhoneServer activity = Robolectric.buildActivity(PhoneServer.class).setup().get();
		TextView hud1 = activity.findViewById(R.id.TextView01), hud2 = activity.findViewById(R.id.TextView02);
		try (Socket robot = Host.startServerWithRobot(activity)) {
			assertEquals("@J5\r\0@RL1\r\0", Host.read(robot.getInputStream(), 11));
			// A padded satellite count is skipped; the connection goes on.
			robot.getOutputStream().write(Host.frame(8, 6, 100, 0x90, 0x50, String.format(TEXT, "1").replace(",7:9", ", 7:9")));
			assertTrue(Host.idleUntil(() -> hud1.getText().toString().startsWith("  LAT:1\n"), 10000));
			// The second frame's text claims 481x320, more than the frame buffers hold: refused.
			robot.getOutputStream().write(Host.frame(8, 6, 100, 0x90, 0x50, String.format(TEXT, "48.8566")));
			robot.getOutputStream().write(Host.frame(8, 6, 100, 0x90, 0x50,
					String.format(TEXT, "48.9").replace("8:6", "481:320")));
			assertTrue(Host.idleUntil(() -> hud1.getText().toString().equals("  LAT:48.9\n  LON:2.3522\n  HDG:270.5"), 10000));
			assertEquals(8, NetView.imgwidth);
			assertEquals("           Sensors:7:9", hud2.getText().toString());
			assertEquals(View.GONE, activity.findViewById(R.id.image).getVisibility());
			Bitmap shown = ((BitmapDrawable) NetView.singleton.getDrawable()).getBitmap();
			assertEquals(8, shown.getWidth());
			assertEquals(6, shown.getHeight());
			// Y 100, Cb 0x90 and Cr 0x50 give R 32, G 110, B 128, with B in bits 16-23 and R in the low byte.
			assertEquals(0xFF806E20, shown.getPixel(3, 2));
		}
		assertTrue(Host.idleUntil(() -> !Host.workerAlive(), 10000));
		assertEquals("PRESS MENU FOR\nCONNECTION OPTIONS", hud1.getText().toString());
	}
}
