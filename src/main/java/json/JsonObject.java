/*
 * A HashMap that writes itself as a JSON object, with toString delegating to toJson and encodeMap.
 * Entries come out in HashMap iteration order. Each key becomes a quoted, escaped string, and each
 * value goes through Json.toJsonValue, so nested containers recurse.
 */
package json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("unchecked")
public class JsonObject extends HashMap implements Map, JsonAware {
   
   /**
    * Appends "key":value to the shared buffer. Key escaping uses Json.escapeTo, so quotes and
    * control characters inside keys are escaped.
    */
   private static String writeEntry(String key, Object value, StringBuffer stringBuffer) {
      
      stringBuffer.append('"');
      
      if(key == null)
         stringBuffer.append("null");
      else
         Json.escapeTo(key, stringBuffer);
      
      stringBuffer.append('"');
      
      stringBuffer.append(':');
      stringBuffer.append(Json.toJsonValue(value));
      
      return stringBuffer.toString();
   }

   public static String encodeMap(Map data) {
      
      // A null map yields the text null, not {}.
      if(data == null)
         return "null";
      
      StringBuffer stringBuffer = new StringBuffer();
      Iterator iterator  = data.entrySet().iterator();
      
      stringBuffer.append('{');
      
      boolean firstItem = true;
      
      while (iterator.hasNext()) {
         
         if (firstItem)
            firstItem = false;
         else
            stringBuffer.append(',');
         
         Entry entry = (Entry) iterator.next();
         
         // String.valueOf turns non-string keys into text, so the key 5 is written as "5".
         writeEntry(String.valueOf(entry.getKey()),entry.getValue(), stringBuffer);
      }
      stringBuffer.append('}');
      
      return stringBuffer.toString();
   }
   
   @Override
   public String toJson() {
      return encodeMap(this);
   }

   @Override
   public String toString() {
      return this.toJson();
   }

}
