/*
 * Shows the robot's frames and position and sends it typed commands through an options menu.
 * onCreate stores the layout's two HUD views in NetView's static fields and creates UIupdater, so
 * it must run before any Update method, which would otherwise dereference a null view. Menu items
 * start a listening server, start a client connection, queue a command, toggle frame saving, flip
 * orientation or stop and finish. Shared static fields hold the latest image and HUD strings, and
 * the static Update methods copy them into views; Android lets only the main thread touch views.
 */
package re.anywhere.phoneserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;

/**
 * Shows the frames and position the robot's phone streams, and sends it typed commands. The
 * static members are shared with NetView and the worker threads.
 */
public class PhoneServer extends Activity {
	static Handler UIupdater;
	static boolean serverrunning = false;
	static boolean saveframes = false;
	static Bitmap TheImage;
	static String hud1text, hud2text;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Both HUD views must be stored before UpdateHud1 below reads NetView.HUD1.
		NetView.HUD1 = (TextView) findViewById(R.id.TextView01);
		NetView.HUD2 = (TextView) findViewById(R.id.TextView02);
		UIupdater = new PhoneServer$2(this);
		hud1text = "PRESS MENU FOR\nCONNECTION OPTIONS";
		UpdateHud1();
		AsyncUpdateIPText();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.StartServer:
			// A new thread object is started on each press; the server listens on NetView.port.
			new PhoneServer$4(this).start();
			return true;
		case R.id.Connect:
			EditText address = new EditText(this);
			ask("Connect to host:port", address, new PhoneServer$7(address), new PhoneServer$8());
			return true;
		case R.id.SendCmd:
			EditText command = new EditText(this);
			// The text is trimmed and uppercased before sending, so " fwd\n" reaches the robot as
			// "@FWD\r\0"; with no connection it is dropped.
			ask("Send command", command, new PhoneServer$5(command), new PhoneServer$6());
			return true;
		case R.id.SaveFrames:
			saveframes = !saveframes;
			// NetView saves each frame it shows into this folder, and ends the connection without it.
			if (saveframes) new File("/sdcard/DCIM/RAServer/").mkdirs();
			return true;
		case R.id.Orientation:
			// Anything but landscape, including the unset start value, becomes landscape, so the
			// first press gives landscape and the second portrait.
			int orientation = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			setRequestedOrientation(orientation);
			// Keeps NetView's rotation equal to the orientation just requested.
			NetView.setRotation(orientation);
			return true;
		case R.id.Exit:
			// Closes a live connection, and frees the port even when no robot has connected yet.
			NetView.stopServer();
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** A dialog holding the text field, with OK and Cancel. */
	private void ask(String title, EditText input, DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel) {
		// The OK and Cancel listeners run later, when the main looper handles the click.
		new AlertDialog.Builder(this).setTitle(title).setView(input)
				.setPositiveButton("OK", ok).setNegativeButton("Cancel", cancel).show();
	}

	static void UpdateFrame() {
		NetView.singleton.setImageBitmap(TheImage);
	}

	static void UpdateHud1() {
		NetView.HUD1.setText(hud1text);
	}

	static void UpdateHud2() {
		NetView.HUD2.setText(hud2text);
	}

	static void AsyncUpdateIPText() {
		// Each call starts a fresh thread; HUD2 later shows "FOUND IP ADDRESS(ES): " and the local
		// addresses.
		new PhoneServer$3().start();
	}

	void ShowLogo(int visibility) {
		findViewById(R.id.image).setVisibility(visibility);
	}
}
