package app.json;

import java.util.List;
import java.util.Map;

/**
 * Base interface defining a factory for JSON structure creation.
 */
public interface JsonFactory {

	/**
	 * Allocates a new Map.
	 * 
	 * @return a new Map instance.
	 */
	public Map getMap();
	
	/**
	 * Allocates a new List.
	 * 
	 * @return a new List instance.
	 */
	public List getList();
}
