/*
 * Sends the dialog's text as one command: trimmed, upper-cased and stripped of CR and LF, since
 * queueCommand adds its own closing CR.
 */
package re.anywhere.phoneserver;

import android.content.DialogInterface;
import android.widget.EditText;

class PhoneServer$5 implements android.content.DialogInterface.OnClickListener {
	private final EditText input;

	PhoneServer$5(EditText edittext) {
		input = edittext;
	}

	public void onClick(
	DialogInterface dialoginterface, int i) {
		NetView.queueCommand(input.getText().
				toString().trim().toUpperCase().
				replaceAll("\r", "").replaceAll("\n", ""));
	}
}
