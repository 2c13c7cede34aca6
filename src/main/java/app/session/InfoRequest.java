package app.session;

import app.command.ServerCommand;

public class InfoRequest extends ServerCommand {

   public PlayerInfo info;

   public InfoRequest() {
      super((byte) 14);
      sceneMode = 325;
   }

   /**
    * Reads the player block (tag 6) from responseBody. Returns null if skipToTagAt fails or the
    * document ends before tag 6 closes. Unknown tags are skipped. The id comes from the logged-in
    * player, not from the response.
    */
   private PlayerInfo parseInfo() {
      xmlParser.setData(responseBody);
      if (!xmlParser.skipToTagAt((short) 6, 2))
         return null;
      PlayerInfo info = new PlayerInfo(canvas.loggedPlayer.id);
      while (true) {
         int e = xmlParser.nextEvent();
         if (xmlParser.matchesTag(e, (short) 20)) {
            // For each known tag, next() advances to its content before the value is read.
            xmlParser.next();
            info.name = xmlParser.getText();
         } else if (xmlParser.matchesTag(e, (short) 190)) {
            xmlParser.next();
            info.message = xmlParser.getText();
         } else if (xmlParser.matchesTag(e, (short) 238)) {
            xmlParser.next();
            info.status = xmlParser.getText();
         } else if (xmlParser.matchesTag(e, (short) 93)) {
            xmlParser.next();
            // Out-of-range visibility codes are clamped by fromIndex.
            info.visibility = Visibility.fromIndex(xmlParser.getIntValue());
         } else if (xmlParser.matchesTag(e, (short) 230)) {
            xmlParser.next();
            // The int is cast to short, so values above 32767 wrap.
            info.rank =(short) xmlParser.getIntValue();
         } else if (xmlParser.matchesTag(e, (short) 154)) {
            xmlParser.next();
            info.frame = FrameRect.fromIndex(xmlParser.getIntValue());
         } else if (xmlParser.matchesTag(e, (short) 65)) {
            xmlParser.next();
            info.level = (short) xmlParser.getIntValue();
         } else if (xmlParser.matchesTag(e, (short) 229)) {
            xmlParser.next();
            info.location = xmlParser.getText();
         } else if (xmlParser.matchesTag(e, (short) 231)) {
            xmlParser.next();
            // Only exactly 1 counts as online.
            info.online = xmlParser.getIntValue() == 1;
         } else if (xmlParser.matchesTag(e, (short) 264)) {
            xmlParser.next();
            info.score = xmlParser.getIntValue();
         }  else if (xmlParser.isTagEnd(e, (short) 6)) {
            return info;
         }else if (e == 1) {
            // end of document
            break;
         }
      }
      return null;
   }

   @Override
public boolean hasPayload() {
      // info is replaced on every call, and set to null when parsing fails.
      info = parseInfo();
      return info != null;
   }

}
