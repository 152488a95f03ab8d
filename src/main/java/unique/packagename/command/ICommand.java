/*
 * A command says whether a message body is meant for it, then acts on it for the sending number.
 */
package unique.packagename.command;

import android.content.Context;

/**
 * An instruction that reaches the app as a message body (SIP MESSAGE or server event) instead of a
 * conversation item.
 */
public interface ICommand {

	boolean matchTo(String body);

	void processCommand(Context context, String number, String body);
}
