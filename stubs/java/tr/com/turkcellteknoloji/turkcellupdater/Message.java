/*
 * Stand-in for the updater library's Message (no registry serves it): the text of an update
 * message, with the member UpdateChecker uses.
 */
package tr.com.turkcellteknoloji.turkcellupdater;

public class Message {
	public final String description;

	public Message(String description) {
		this.description = description;
	}
}
