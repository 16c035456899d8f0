/*
 * Launches the activity and checks its start screen: the menu hint, the visible logo, and a local
 * non-loopback address in HUD2 once the background address lookup finishes.
 */
package re.anywhere.phoneserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;
import java.net.NetworkInterface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsLogoMenuHintAndLocalAddress() throws Exception {
		PhoneServer activity = Robolectric.buildActivity(PhoneServer.class).setup().get();
		TextView hud2 = activity.findViewById(R.id.TextView02);
		assertEquals("PRESS MENU FOR\nCONNECTION OPTIONS",
				((TextView) activity.findViewById(R.id.TextView01)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.image).getVisibility());

		// The lookup runs off the main thread, so the looper is idled for up to 30 seconds until
		// HUD2 gets its prefix.
		assertTrue(Host.idleUntil(() -> hud2.getText().toString().startsWith("FOUND IP ADDRESS(ES): \n"), 30000));
		// The first non-loopback address of this JVM's interfaces must appear somewhere in HUD2's
		// text.
		String address = NetworkInterface.networkInterfaces().flatMap(NetworkInterface::inetAddresses)
				.filter(a -> !a.isLoopbackAddress()).findFirst().get().getHostAddress();
		assertTrue(hud2.getText().toString().contains(address));
	}
}
