/*
 * Handles the dialog button click by doing nothing further.
 */
package re.anywhere.phoneserver;

import android.content.DialogInterface;

class PhoneServer$8 implements android.content.DialogInterface.OnClickListener {
	public void onClick(
	DialogInterface dialoginterface, int i) {

	}
}
