/*
 * Puts the device's found IP addresses into the HUD2 text and posts message 2.
 */
package re.anywhere.phoneserver;

	class PhoneServer$3 extends Thread {
		public void run() {
			PhoneServer.hud2text = "FOUND IP ADDRESS(ES): \n"+ getip.getAllIpAddress("\n");
			PhoneServer.UIupdater.sendEmptyMessage(2);
		}
	}
