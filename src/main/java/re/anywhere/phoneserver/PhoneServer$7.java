/*
 * Reads "host:port" from the dialog, stores the host and port in NetView and starts a
 * PhoneServer$7$1 worker to connect. Input without exactly one colon, or with a port that is not a
 * number from 1 to 65535, is ignored without a message.
 */
package re.anywhere.phoneserver;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

class PhoneServer$7 implements android.content.DialogInterface.OnClickListener {
	private final EditText input;

	PhoneServer$7(EditText edittext) {
		input = edittext;
	}

	public void onClick(
	DialogInterface dialoginterface, int i) {
		String[] inputs = input.getText().
				toString().trim().replace("\r", "").replace("\n", "").split(":");
		if (inputs.length == 2) {
			int newport = -1;
			try {
				newport = Integer.parseInt(inputs[1]);
			} catch (Exception nullException) {
				newport  = -1;
			}
			Log.i("DERPAGE",inputs[0]+":"+inputs[1]+":"+newport);
			if (newport < 1 || newport > 65535) {
				return;
			}
			NetView.server = inputs[0];
			// Written directly rather than through setPort, so no open connection is closed here.
			NetView.port = newport; 
			
			try {
				PhoneServer.hud1text = "TRYING TO CONNECT \nTO SERVER";
				PhoneServer.UIupdater.sendEmptyMessage(1);
				new PhoneServer$7$1(this).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
