package game.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import app.pointer.PointerEventQueue;
import app.pointer.PointerInputEvent;
import app.render.GameApplication;
import app.input.InputHandler;
import ui.widget.Widget;

public class PointerInput {
   public static boolean multitouchActive;
   public static boolean multitouchSupported;
   /**
    * A fixed pool of five pointers, and each event's id is used directly as an index into it.
    */
   private static final Pointer[] pointers = new Pointer[5];
   /**
    * A single event object is refilled by each dequeue and reused for every event.
    */
   private static final PointerInputEvent event = new PointerInputEvent();
   /**
    * The key codes that isAnyKeyPressed checks, stopping at the first one held.
    */
   private static byte[] NAV_KEYS = new byte[]{2, 3, 1, 4, 5};

   static {
      int length = pointers.length;

      for (int i = 0; i < length; i++) {
         pointers[i] = new Pointer();
      }

   }


   private static void updateMultitouch() {
      // Only checked when multitouch is supported. Any pointer still pressed or dragged keeps it
      // active.
      if (multitouchSupported) {
         Pointer[] allPointers = pointers;
         int length = allPointers.length;

         for (int i = 0; i < length; i++) {
            if (allPointers[i].pressed) {
               return;
            }

            if (allPointers[i].dragged) {
               return;
            }
         }

         multitouchActive = false;
      }
   }

   public static boolean isAnyKeyPressed() {
      boolean pressed = false;
      GameApplication application = SceneManager.getApp();
      byte[] keys = NAV_KEYS;
      int length = keys.length;

      for (int i = 0; i < length; i++) {
         if (application.keyIsPressed(keys[i])) {
            pressed = true;
            break;
         }
      }
      return pressed;
   }

   public static boolean isAnyPointerPressed() {
      boolean pressed = false;

      for (Pointer pointer : pointers) {
         // Reflects only the pressed flag, which holds until the next event arrives for that
         // pointer.
         pressed |= pointer.pressed;
      }
      return pressed;
   }

   public static Pointer pointer(int index) {
      return pointers[index];
   }


   public static boolean pointerOver(int pointerIndex, Widget target) {
      return pointers[pointerIndex].isOver(target);
   }

   public static void resetDragged() {
      // Clears the dirty flag that Pointer.reset sets on every pointer.
      Pointer[] allPointers = pointers;
      int length = allPointers.length;

      for (int i = 0; i < length; i++) {
         allPointers[i].dirty = false;
      }
   }

   public static void dispatchEvent(PointerInputEvent pointerEvent) {
      Scene currentScene = SceneManager.getCurrentSceneStatic();
      if (currentScene == null) {
         return;
      }

      // Record the incoming event
      currentScene.getAnimations().record(pointerEvent);

      // The pointer is updated before the consumed check, so its state follows every event,
      // including those already handled.
      Pointer pointer = pointers[pointerEvent.id];
      pointer.update(pointerEvent);
      if (pointerEvent.consumed) {
         return;
      }

      // Find widget under pointer
      Widget target = currentScene.findNodeAt(pointer.posX, pointer.posY);
      if (target != null) {
         // Focus handling based on event type
         if (!pointer.dragged) {
            // Presses and releases move scene focus to the widget under the pointer, while drags
            // leave focus alone.
            currentScene.setFocusedNode(target);
         }

         // Set hit node on press
         if (pointer.pressed && pointer.getHitNode() == null) {
            // The first widget hit in a gesture stays the hit node until the release clears it.
            pointer.setHitNode(target);
         }

         // Set grab node for drag events
         if (target.focusedProperty.get() && pointer.dragged && pointer.getHitNode() == target) {
            pointer.setGrabNode(target);
         }

         // Dispatch to target and propagate through hierarchy
         Widget grabNode = pointer.getGrabNode();
         if (grabNode == null || grabNode == target) {
            target.dispatchEvent(pointerEvent);

            // Propagate to parents
            Widget parent = target.getParent();
            while (parent != null) {
               // Each ancestor, from the nearest parent upward, receives the event along with the
               // original target.
               parent.onEventReceived(pointerEvent, target);
               parent = parent.getParent();
            }
         }
      }

      // Pass unconsumed events to the scene's touch listeners
      if (!pointerEvent.consumed) {
         InputHandler touchListeners = currentScene.getTouchListeners();
         if (touchListeners != null) {
            touchListeners.dispatch(pointerEvent);
         }
      }
   }

   public static void initPointers() {
      multitouchSupported = Gdx.input.isPeripheralAvailable(Input.Peripheral.MultitouchScreen);
      multitouchActive = false;
      Pointer[] allPointers = pointers;
      int length = allPointers.length;

      for (int index = 0; index < length; index++) {
         Pointer pointer = allPointers[index];
         // Each pointer's id matches its array index.
         pointer.pointerId = index;
         pointer.reset();
      }
   }

   public static void processInput() {
      beginFrame();
      PointerEventQueue eventBuffer = SceneManager.getApp().pointerInputBuffer;
      // Once set, the flag stays on until updateMultitouch finds every pointer idle.
      multitouchActive |= multitouchSupported && eventBuffer.hasConflictingIds();

      while (eventBuffer.hasEvents()) {
         eventBuffer.dequeue(event);
         dispatchEvent(event);
      }
      updateMultitouch();
   }

   public static void beginFrame() {
      Scene currentScene = SceneManager.getCurrentSceneStatic();
      if (currentScene == null) {
         return;
      }
      // Flushes the scene's animations, which also receive each event through record, before the
      // pointer flags are cleared.
      currentScene.getAnimations().flush();
      Pointer[] allPointers = pointers;
      int length = allPointers.length;

      for (int index = 0; index < length; index++) {
         allPointers[index].endFrame();
      }
   }
}
