/*
 * Observer for every command of a registered type; returning true from handle unregisters it after
 * that call.
 */
package app.command;

public interface CommandHandler{

	boolean handle(ServerCommand command, boolean success);

}
