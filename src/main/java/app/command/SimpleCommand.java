/*
 * Sends a command to a given URL with no body and no markup parsing, so any non-empty 200 response
 * counts as success unless the command is cancelled.
 */
package app.command;

import protocol.Request;
public class SimpleCommand extends ServerCommand{

	public SimpleCommand(byte code, String url){
		super(code);
		setServerUrl(url);
		sceneMode=339;
	}

	@Override
	protected final Request buildRequestPayload(){
		return null;
	}

	@Override
	final boolean isParsingEnabled(){
		return false;
	}

	@Override
	public boolean hasPayload(){
		return true;
	}

}
