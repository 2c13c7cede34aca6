package app.valratro;

/**
 * Names of the protocol's numeric keys, looked up by value when a response is dumped.
 */
public interface KeyNames {
	short DOCUMENT = 0;
	short HEADER = 1;
	short OPERATION = 3;
	short LOGIN_CODE = 4;
	short PLAYER_ID = 5;
	short BODY = 6;
}
