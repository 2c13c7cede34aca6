/*
 * Builds a command whose listeners are the rows collected in an ItemList. Each row is registered
 * on the command in list order. The outgoing request has only a root node. Failures are handled by
 * an empty override, and the response is accepted without being read.
 */
package app.session;

import app.command.CommandListener;
import app.command.ServerCommand;
import java.util.ArrayList;
import protocol.Request;
import app.ui3.UiFactory;

/** Request to remove the selected friends. */
public class RemoveFriendsRequest extends ServerCommand {
   
   /**
    * Plain collector of listener rows. It starts with capacity 0, and add appends rows without
    * checking for duplicates.
    */
   public static class ItemList {
      public ArrayList<CommandListener> items;
      
      public ItemList() {
         this.items = new ArrayList<CommandListener>(0);
      }
      
      public void add(CommandListener childRow) {
         this.items.add(childRow);
      }
   }

   /** Creates a friend delete request with all the selected items from the list. */
   public RemoveFriendsRequest(ItemList itemsToRemove) {
      super((byte) 93);
      sceneMode = 343;
      setInteractive(false);
      
      ArrayList<CommandListener> items = itemsToRemove.items;
      for (CommandListener item : items) {
         this.addListener(item);
      }
   }
   
   public static void sendDelete(ItemList items) {
      // Delegates to the canvas's sendDeleteCommand and does not construct a request here.
      UiFactory.getCanvas().sendDeleteCommand(items);
   }
   
   @Override
protected Request buildRequestPayload() {
      Request request = buildRequest(commandType);
      // No item identifiers are written, only the root node.
      addRootNode(request);
      return request;
   }
   
   /**
    * Overridden with an empty body, so the base class failure handling never runs for this
    * command.
    */
   @Override
public void handleFailure() {
      
   }
   
   @Override
public boolean hasPayload() {
      // Always true; the response body is not inspected.
      return true;
   }


}
