package re.anywhere.phoneserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part in tests and the launcher: runs the main looper while the app's threads work. */
final class Host {
	/**
	 * Runs the main looper until done holds or the time is up; says whether done held. The looper
	 * runs once more after done holds, for what a thread posted before it ended.
	 */
	static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			boolean held = done.getAsBoolean();
			shadowOf(Looper.getMainLooper()).idle();
			if (held) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}

	/** Whether a receive worker (server or client) is running. */
	static boolean workerAlive() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t instanceof PhoneServer$4 || t instanceof PhoneServer$7$1);
	}

	/** Types text into the field of the dialog last opened and presses OK. */
	static void answer(String text) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
	}

	/** Sets NetView's private static field to null, as in an app that has not used it yet. */
	static void forget(String field) throws ReflectiveOperationException {
		Field f = NetView.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the app's server on a free port from its menu; the robot connects once it listens. */
	static Socket startServerWithRobot(PhoneServer activity) throws IOException, InterruptedException {
		NetView.setPort(freePort());
		shadowOf(activity).clickMenuItem(R.id.StartServer);
		while (true) {
			try {
				Socket robot = new Socket("127.0.0.1", NetView.port);
				robot.setSoTimeout(10000);
				return robot;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
	}

	/** Reads past the app's keep-alive zeros up to the byte wanted (-1: the end), for 10 s at most. */
	static void readUpTo(InputStream in, int wanted) throws IOException {
		long end = System.currentTimeMillis() + 10000;
		for (int b = in.read(); b != wanted; b = in.read()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("never came: " + wanted);
		}
	}

	/** Sends a frame at that latitude and waits until the first HUD shows it. */
	static void send(PhoneServer activity, Socket robot, String latitude) throws Exception {
		robot.getOutputStream().write(frame(8, 6, 100, 0x90, 0x50, String.format(ServerTest.TEXT, latitude)));
		TextView hud1 = activity.findViewById(R.id.TextView01);
		assertTrue(idleUntil(() -> hud1.getText().toString().startsWith("  LAT:" + latitude + "\n"), 10000));
	}

	static String read(InputStream in, int n) throws IOException {
		return new String(in.readNBytes(n), StandardCharsets.ISO_8859_1);
	}

	/** A frame as the robot sends it: w*h luma bytes, h/2 rows of Cb,Cr pairs, the text padded to 256. */
	static byte[] frame(int w, int h, int y, int cb, int cr, String text) {
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.writeBytes("<init>".getBytes());
		for (int i = 0; i < w * h; i++) f.write(y);
		for (int i = 0; i < w * h / 4; i++) {
			f.write(cb);
			f.write(cr);
		}
		f.writeBytes("<imtx>".getBytes());
		f.writeBytes(Arrays.copyOf(text.getBytes(), 256));
		f.writeBytes("<done>".getBytes());
		return f.toByteArray();
	}
}
