/*
 * A static registry of commands, plus a dispatcher that stands for all of them.
 */
package unique.packagename.command;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The commands the app understands. None is registered while the block-contacts feature is off
 * (VParameters.ENABLE_BLOCK_CONTATS).
 */
public class CommandProvider {

	private static final List<ICommand> sCommands = new ArrayList<>();

	/** Hands a body to the first registered command that matches it. */
	private static final ICommand sAnyCommand = new ICommand() {
		@Override
		public boolean matchTo(String body) {
			// Accepts a body when any registered command does; the match is searched again at
			// processing time, so a body no command takes is ignored.
			return find(body) != null;
		}

		@Override
		public void processCommand(Context context, String number, String body) {
			ICommand command = find(body);
			if (command != null) {
				command.processCommand(context, number, body);
			}
		}
	};

	/**
	 * The first command in list order whose matchTo accepts the body; a null body matches nothing,
	 * and an empty list gives null.
	 */
	private static ICommand find(String body) {
		for (ICommand command : sCommands) {
			if (body != null && command.matchTo(body)) {
				return command;
			}
		}
		return null;
	}

	public static List<ICommand> getCommandList() {
		return sCommands;
	}

	/** -1 gives the command that serves every registered one; otherwise the one at that index. */
	public static ICommand getCommand(int index) {
		return index == -1 ? sAnyCommand : index < sCommands.size() ? sCommands.get(index) : null;
	}
}
