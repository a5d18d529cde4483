/*
 * Priority queue of commands ordered by Command.Priority.Comparator, with lookup and filtering by
 * command type bits or by class. Lookups and filtering run under synchronized(this), the monitor
 * CommandConnection also locks.
 */
package com.evtevia.elektrobockprotocol.connection;

import com.evtevia.elektrobockprotocol.commands.Command;

import java.util.Iterator;
import java.util.PriorityQueue;

public class CommandQueue extends PriorityQueue<Command> {

	public CommandQueue() {

		super(20, new Command.Priority.Comparator());
	}

	/**
	 * Scans in iterator order, which for a PriorityQueue is not priority order, so the match is
	 * not necessarily the next command polled.
	 */
	public Command peekFirst(int type) {

		synchronized (this) {
			for (Command command : this) {
				if (command.isType(type)) {
					return command;
				}
			}
			return null;
		}
	}

	public Command peekFirst(Class<? extends Command> type) {

		synchronized (this) {
			for (Command command : this) {
				if (type.isInstance(command)) {
					return command;
				}
			}
			return null;
		}
	}

	public void filter(int type) {

		synchronized (this) {
			Iterator<Command> i = iterator();
			while (i.hasNext()) {
				Command command = i.next();
				// Keeps a command if its type shares at least one bit with type; a type of 0
				// removes all.
				if ((command.type & type) == 0) {
					i.remove();
				}
			}
		}
	}

	public boolean contains(int type) {

		return peekFirst(type) != null;
	}

	public boolean contains(Class<? extends Command> type) {

		return peekFirst(type) != null;
	}
}
