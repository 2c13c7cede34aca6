/*
 * Accepts a response only when tag 263 is found, then passes the text that follows it to
 * handleText, whose return value decides success.
 */
package app.command;

public abstract class TextCommand extends ServerCommand{

	public TextCommand(byte code){
		super(code);
	}

	@Override
	public final boolean hasPayload(){
		xmlParser.setData(responseBody);
		if(!xmlParser.skipToTagAt((short)263, 3)){
			return false;
		}
		xmlParser.next();
		return handleText(xmlParser.getText());
	}

	public abstract boolean handleText(String text);

}
