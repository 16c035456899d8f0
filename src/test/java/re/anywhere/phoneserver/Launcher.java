package re.anywhere.phoneserver;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app the way the phone would, with Robolectric as its host (not a test: surefire's
 * default patterns leave it out). -Dsteps="Start Server;Send Command=fwd" selects those menu
 * items in order; "=text" is typed into the dialog the item opens and OK pressed. It prints both
 * HUDs and the frame's size when they change, until a receive worker has ended after a
 * connection, or -Dseconds (60) have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private PhoneServer activity;
	private String shown = "";
	private boolean connected;

	@Test
	public void run() throws Exception {
		activity = Robolectric.buildActivity(PhoneServer.class).setup().get();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (String step : System.getProperty("steps", "").split(";")) {
			if (step.isBlank()) continue;
			// Between steps: a second at least, and until a started worker has its connection.
			long next = System.currentTimeMillis() + 1000;
			Host.idleUntil(() -> show() && System.currentTimeMillis() > next
					&& (PhoneServer.serverrunning || !Host.workerAlive()), end - System.currentTimeMillis());
			String[] parts = step.split("=", 2);
			MenuItem item = null;
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(parts[0].trim())) item = menu.getItem(i);
			}
			System.out.println("> " + step + (item == null ? ": no such menu item" : ""));
			if (item == null) continue;
			shadowOf(activity).clickMenuItem(item.getItemId());
			if (parts.length > 1) Host.answer(parts[1]);
		}
		Host.idleUntil(() -> show() && connected && !Host.workerAlive(), end - System.currentTimeMillis());
		show();
	}

	/** Prints what the screen shows when it changes; notes a connection. */
	private boolean show() {
		connected |= PhoneServer.serverrunning;
		Drawable d = NetView.singleton.getDrawable();
		Bitmap frame = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		String now = "HUD1: " + ((TextView) activity.findViewById(R.id.TextView01)).getText()
				+ "\nHUD2: " + ((TextView) activity.findViewById(R.id.TextView02)).getText()
				+ (frame == null ? "" : "\nframe: " + frame.getWidth() + "x" + frame.getHeight());
		if (!now.equals(shown)) System.out.println((shown = now) + "\n");
		return true;
	}
}
