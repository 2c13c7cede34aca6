package json;

import java.util.List;
import java.util.Map;

public class Json {

   public static String escape(String string) {
      if(string == null)
         return null;
      StringBuffer sb = new StringBuffer();
      escapeTo(string, sb);
      return sb.toString();
   }

   static void escapeTo(String string, StringBuffer stringBuffer) {

      for (int i = 0; i < string.length(); i++) {
         char c = string.charAt(i);

         switch (c) {
         case '"':
            stringBuffer.append("\\\"");
            break;
         case '\\':
            stringBuffer.append("\\\\");
            break;
         case '/':
            stringBuffer.append("\\/");
            break;
         case '\b':
            stringBuffer.append("\\b");
            break;
         case '\f':
            stringBuffer.append("\\f");
            break;
         case '\n':
            stringBuffer.append("\\n");
            break;
         case '\r':
            stringBuffer.append("\\r");
            break;
         case '\t':
            stringBuffer.append("\\t");
            break;
         default:
            if ((c >= '\u0000' && c <= '\u001F') || (c >= '\u007F' && c <= '\u009F') || (c >= '\u2000' && c <= '\u20FF')) {
               String hex = Integer.toHexString(c);
               stringBuffer.append("\\u");
               for (int k = 0; k < 4 - hex.length(); k++) {
                  stringBuffer.append('0');
               }
               stringBuffer.append(hex.toUpperCase());
            } else {
               stringBuffer.append(c);
            }
         }
      }
   }

   public static String toJsonValue(Object value) {
      
      if(value == null)
         return "null";
      
      if(value instanceof String)
         return "\"" + escape((String)value) + "\"";
      
      if(value instanceof Double){
         if(((Double)value).isInfinite() || ((Double)value).isNaN())
            return "null";
         else
            return value.toString();
      }
      
      if(value instanceof Float){
         if(((Float)value).isInfinite() || ((Float)value).isNaN())
            return "null";
         else
            return value.toString();
      }

      if(value instanceof Number)
         return value.toString();
      
      if(value instanceof Boolean)
         return value.toString();
      
      if(value instanceof JsonAware)
         return ((JsonAware)value).toJson();
      
      if(value instanceof Map)
         return JsonObject.encodeMap((Map)value);
      
      if(value instanceof List)
         return JsonArray.encodeList((List)value);
      
      return value.toString();
   }

}
