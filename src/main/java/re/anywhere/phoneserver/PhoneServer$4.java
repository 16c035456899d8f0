/*
 * Server-mode worker: it shows the logo and blocks in NetView.startServer until a client connects,
 * then hides the logo. It runs receiveLoop until serverrunning is cleared or an exception escapes,
 * then stops the server, refreshes the IP text and resets HUD1.
 */
package re.anywhere.phoneserver;

class PhoneServer$4 extends Thread {
	final PhoneServer owner;

	PhoneServer$4(PhoneServer server) {
		owner = server;
	}

	public void run() {
		PhoneServer.UIupdater.sendEmptyMessage(3);

		NetView.startServer();
		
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
