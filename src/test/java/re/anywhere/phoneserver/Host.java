package re.anywhere.phoneserver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.function.BooleanSupplier;

/** The host's part in tests and the launcher: runs the main looper while the app's threads work. */
final class Host {
	/** Runs the main looper until done holds or the time is up; says whether done held. */
	static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}

	/** Whether a receive worker (server or client) is running. */
	static boolean workerAlive() {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t instanceof PhoneServer$4 || t instanceof PhoneServer$7$1);
	}
}
