/*
 * An ArrayList that writes itself as a JSON array, with toString and toJson both calling
 * encodeList. encodeList joins elements with commas inside brackets and converts each one through
 * Json.toJsonValue, so nested maps, lists and JsonAware values are encoded recursively.
 */
package json;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("unchecked")
public class JsonArray extends ArrayList implements List, JsonAware {
   
   public static String encodeList(List data) {
      
      // A null list yields the text null, not empty brackets.
      if(data == null)
         return "null";
      
      StringBuffer stringBuffer = new StringBuffer();
      Iterator iterator  = data.iterator();
      
      stringBuffer.append('[');
      
      boolean firstItem = true;
      
      while (iterator.hasNext()) {
         
         // A comma goes before every element except the first, so a list holding 1 and "a" gives
         // [1,"a"].
         if (firstItem)
            firstItem = false;
         else
            stringBuffer.append(',');
         
         Object item = iterator.next();
         
         // Null elements are written as null.
         if(item == null)
            stringBuffer.append("null");
         else
            stringBuffer.append(Json.toJsonValue(item));
      }
      
      stringBuffer.append(']');
      
      return stringBuffer.toString();
   }
   
   @Override
   public String toJson() {
      return encodeList(this);
   }

   @Override
   public String toString() {
      return this.toJson();
   }
   
}
