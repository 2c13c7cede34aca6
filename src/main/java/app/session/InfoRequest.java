/*
 * Fetches the logged-in player's account data. hasPayload parses the response into the public info
 * field and returns whether a result was produced. parseInfo jumps to a section tag, then reads
 * the child tags in any order, moving to each tag's content with next() before reading it. The
 * section's closing tag returns the filled object. Reaching the end of the document first, or
 * never finding the section, gives null.
 */
package app.session;

import account.AccountData;
import account.ContactMethod;
import app.command.ServerCommand;

public class InfoRequest extends ServerCommand {

   /**
    * Result of the latest hasPayload call; it is null when parsing failed.
    */
   public AccountData info;

   public InfoRequest() {
      super((byte) 14);
      sceneMode = 325;
   }

   private AccountData parseInfo() {
      xmlParser.setData(responseBody);
      if (!xmlParser.skipToTagAt((short) 6, 2))
         return null;
      // The account id comes from canvas.loggedPlayer, not from the response.
      AccountData info = new AccountData(canvas.loggedPlayer.id);
      while (true) {
         int e = xmlParser.nextEvent();
         if (xmlParser.matchesTag(e, (short) 20)) {
            xmlParser.next();
            info.name = xmlParser.getText();
         } else if (xmlParser.matchesTag(e, (short) 190)) {
            xmlParser.next();
            info.email = xmlParser.getText();
         } else if (xmlParser.matchesTag(e, (short) 238)) {
            xmlParser.next();
            info.biography = xmlParser.getText();
         } else if (xmlParser.matchesTag(e, (short) 93)) {
            xmlParser.next();
            // fromIndex clamps the value, so out-of-range numbers still map to a constant.
            info.visibility = Visibility.fromIndex(xmlParser.getIntValue());
         } else if (xmlParser.matchesTag(e, (short) 230)) {
            xmlParser.next();
            info.footerValue =(short) xmlParser.getIntValue();
         } else if (xmlParser.matchesTag(e, (short) 154)) {
            xmlParser.next();
            // Only the value 1 selects the second ContactMethod constant. Any other value, such as
            // 0 or 5, selects the first.
            info.contactMethod = ContactMethod.values()[xmlParser.getIntValue() == 1 ? 1 : 0];
         } else if (xmlParser.matchesTag(e, (short) 65)) {
            xmlParser.next();
            info.level = (short) xmlParser.getIntValue();
         } else if (xmlParser.matchesTag(e, (short) 229)) {
            xmlParser.next();
            info.country = xmlParser.getText();
         } else if (xmlParser.matchesTag(e, (short) 231)) {
            xmlParser.next();
            // Only exactly 1 counts as verified.
            info.emailVerified = xmlParser.getIntValue() == 1;
         } else if (xmlParser.matchesTag(e, (short) 264)) {
            xmlParser.next();
            info.score = xmlParser.getIntValue();
         }  else if (xmlParser.isTagEnd(e, (short) 6)) {
            // The object is returned even if some tags never appeared. Those fields keep the
            // values AccountData's constructor gave them.
            return info;
         }else if (e == 1) {
            // end of document
            break;
         }
      }
      // Reached only when the document ends before the section's closing tag.
      return null;
   }

   @Override
public boolean hasPayload() {
      // Overwrites info on every call, so a failed parse clears an earlier result.
      info = parseInfo();
      return info != null;
   }

}
