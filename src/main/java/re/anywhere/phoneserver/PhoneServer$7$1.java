/*
 * Client-mode worker started by PhoneServer$7: it shows the logo, blocks in NetView.startClient
 * until connected and hides the logo. It then runs receiveLoop while serverrunning holds, and
 * afterwards stops, refreshes the IP text and resets HUD1.
 */
package re.anywhere.phoneserver;

class PhoneServer$7$1 extends Thread {
	final PhoneServer$7 owner;

	PhoneServer$7$1(PhoneServer$7 listener) {
		owner = listener;
	}

	public void run() {
		PhoneServer.UIupdater.sendEmptyMessage(3);
		
		NetView.startClient();
		
		PhoneServer.UIupdater.sendEmptyMessage(4);
		PhoneServer.serverrunning = true;
		try {
			while (PhoneServer.serverrunning) {
				NetView.receiveLoop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		PhoneServer.serverrunning = false;
		NetView.stopServer();
		PhoneServer.AsyncUpdateIPText();
		PhoneServer.hud1text="PRESS MENU FOR\nCONNECTION OPTIONS";
		PhoneServer.UIupdater.sendEmptyMessage(1);
		
	}
}
