/*
 * Dispatches worker messages on the UI handler's thread: 0 redraws the frame, 1 and 2 refresh the
 * HUD texts, 3 shows the logo, and 4 hides it with GONE.
 */
package re.anywhere.phoneserver;

import android.os.Handler;
import android.os.Message;

class PhoneServer$2 extends Handler {
	final PhoneServer owner;

	PhoneServer$2(PhoneServer server) {
		owner = server;
	}

	public final void handleMessage(
	Message message) {
		if(message.what == 0) {
			PhoneServer.UpdateFrame();
		} else if(message.what == 1) {
			PhoneServer.UpdateHud1();
		} else if(message.what == 2) {
			PhoneServer.UpdateHud2();
		} else if(message.what == 3) {
			owner.ShowLogo(0);
		} else if(message.what == 4) {
			owner.ShowLogo(8); //View.GONE
		}
	}
}
