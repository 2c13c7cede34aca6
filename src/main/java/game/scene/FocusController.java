package game.scene;

import anim.Rect2;
import anim.Vector22;

import java.util.ArrayList;
import java.util.Iterator;

import app.render.AppInstance;
import app.render.GameApplication;
import ui.ScrollViewport;
import ui.widget.Direction;
import ui.widget.Widget;

public class FocusController {

   /**
    * Rebuilt from scratch by collectNodes. Its order decides ties in findNearest and the order of
    * the walk in focusNeighbour.
    */
   private final ArrayList<Widget> candidates = new ArrayList<>(0);
   private Widget focused;
   private final Widget root;
   private final Scene scene;


   public FocusController(Scene scene, Widget root) {
      this.scene = scene;
      this.root = root;
   }

   private void dispatchTo(Widget target, Direction direction) {
      // Scrolls the enclosing viewport so the newly focused widget comes into view. A widget
      // outside any viewport needs no scrolling.
      ScrollViewport viewport = target.findParentOfType();
      if(viewport != null) {
         viewport.scrollToChild(target, direction);
      }

   }

   private void collectFocusable(Widget parent) {
      int count = parent.getChildCount();

      for(int i = 0; i < count; ++i) {
         Widget child = parent.getChild(i);
         // Recursing before the add puts descendants in the list ahead of their parent. The
         // contains check keeps a widget from being listed twice.
         this.collectFocusable(child);
         if(child.isReady() && !this.candidates.contains(child)) {
            this.candidates.add(child);
         }
      }

   }

   private boolean focusNeighbour(Direction direction) {
      boolean result;
      boolean moved = false;
      if(this.focused == null) {
         result = false;
      } else {
         Rect2 focusedRect = new Rect2();
         this.focused.fillAbsoluteRect(focusedRect);
         Vector22 origin = new Vector22(focusedRect.getCenterX(), focusedRect.getCenterY());
         // Horizontal directions are rotated to a vertical one. The same-row tie breaks below then
         // pick widgets to the left for UP and to the right for DOWN.
         Direction vertical = direction;
         if(!direction.isVertical()) {
            vertical = direction.rotateCounterClockwise();
         }

         Rect2 candidateRect = new Rect2();
         Vector22 candidateCenter = new Vector22();

         for(int i = 0; i < this.candidates.size(); ++i) {
            Widget candidate = this.candidates.get(i);
            if(this.focused != candidate && candidate.isActiveAndVisible()) {
               candidate.fillAbsoluteRect(candidateRect);
               candidateCenter.set(candidateRect.getCenterX(), candidateRect.getCenterY());
               if(candidateCenter.inDirection(origin, vertical) || candidateCenter.y == origin.y && (vertical == Direction.UP && candidateCenter.inDirection(origin, Direction.LEFT) || vertical == Direction.DOWN && candidateCenter.inDirection(origin, Direction.RIGHT))) {
                  // Each accepted candidate becomes the new origin, so later candidates are tested
                  // against it. The loop ends on the last candidate reached in list order, not on
                  // the closest one.
                  if(this.requestFocus(candidate)) {
                     this.focused.fillAbsoluteRect(focusedRect);
                     origin = new Vector22(focusedRect.getCenterX(), focusedRect.getCenterY());
                     moved = true;
                  }
               }
            }
         }

         result = moved;
      }

      return result;
   }

   private Widget findNearest(Direction direction, Vector22 origin, Rect2 searchArea, boolean sameBranchOnly) {
      Widget nearest = null;
      Rect2 candidateRect = new Rect2();
      Vector22 candidateCenter = new Vector22();
      // The strict comparison below keeps the earliest candidate in list order when two are
      // equally far.
      double nearestDistance = Double.MAX_VALUE;
      Iterator<Widget> iterator = this.candidates.iterator();

      while(true) {
         while(true) {
            Widget candidate;
            do {
               do {
                  if(!iterator.hasNext()) {
                     return nearest;
                  }

                  candidate = iterator.next();
               } while(this.focused == candidate);
            } while(!candidate.isActiveAndVisible());

            // With sameBranchOnly set, only widgets that share an ancestor with the focused one
            // are eligible, so focused must be non-null here.
            if(sameBranchOnly && !this.sameRoot(this.focused, candidate)) {
               continue;
            }

            candidate.fillAbsoluteRect(candidateRect);
            if(searchArea.overlaps(candidateRect)) {
               candidateCenter.set(candidateRect.getCenterX(), candidateRect.getCenterY());
               if(candidateCenter.inDirection(origin, direction)) {
                  // Squared distance orders candidates the same way as true distance and needs no
                  // square root.
                  double distance = this.distanceSq(origin, candidateCenter);
                  if(nearestDistance > distance) {
                     nearest = candidate;
                     nearestDistance = distance;
                  }
               }
            }
         }
      }
   }

   private double distanceSq(Vector22 first, Vector22 second) {
      double dx = first.x - second.x;
      double dy = first.y - second.y;
      return dx * dx + dy * dy;
   }

   // Walks both widgets up level by level until they meet at a common ancestor.
   private boolean sameRoot(Widget first, Widget second) {
      boolean shared;
      // Both references move up one level per pass, so only ancestors the same number of levels
      // above each widget are compared. Two siblings match on the first pass. The loop stops with
      // false once either chain runs out.
      do {
         first = first.getParent();
         second = second.getParent();
         if(first == second && first != null) {
            shared = true;
         } else {
            shared = false;
         }
      } while(first != null && second != null && !shared);

      return shared;
   }

   private void focusAndNotify(Widget target, boolean apply, Direction direction) {
      // The scroll happens only when focus actually moved and the caller asked for the change to
      // be applied.
      if(this.requestFocus(target) && apply) {
         this.dispatchTo(target, direction);
      }

   }

   public void clear() {
      this.candidates.clear();
      this.focused = null;
   }

   public boolean moveFocus(Direction direction, boolean apply) {
      boolean moved = false;
      if(this.focused != null && this.focused.visibleProperty.get() && this.focused.getScene() == this.scene) {
         // The focused widget sees the direction first. If it consumes the key, focus stays put
         // and false is returned.
         if(this.focused.onKeyEvent(direction, apply)) {
            return false;
         }

         // Without apply nothing moves, so the call only offers the key to the focused widget.
         if(!apply) {
            return false;
         }

         // Candidates are rebuilt on each move so that widgets added or hidden since the last call
         // are taken into account.
         this.collectNodes();
         Rect2 searchArea = new Rect2();
         this.focused.fillAbsoluteRect(searchArea);
         Vector22 origin = new Vector22(searchArea.getCenterX(), searchArea.getCenterY());
         // The focused rectangle becomes the search area and is pushed far out in the pressed
         // direction, so only widgets level with it on that side can overlap it.
         searchArea.stretch(direction, 1.0F);
         searchArea.resetScale(direction);
         float reach = 30000;
         searchArea.stretch(direction, reach);
         // When the focused widget sits directly on the root layer, widgets in its own branch are
         // tried before the whole scene.
         if(this.focused.getParent() == this.scene.getRootLayer()) {
            Widget sibling = this.findNearest(direction, origin, searchArea, true);
            if(sibling != null) {
               this.focusAndNotify(sibling, apply, direction);
               return true;
            }
         }

         // Vertical moves also widen the area sideways by the same reach, letting UP or DOWN reach
         // widgets in other columns.
         if(direction.isVertical()) {
            searchArea.stretch(direction.rotateClockwise(), reach);
            searchArea.stretch(direction.rotateCounterClockwise(), reach);
         }

         Widget nearest = this.findNearest(direction, origin, searchArea, false);
         if(nearest != null) {
            this.focusAndNotify(nearest, apply, direction);
            return true;
         }

         // A horizontal press that finds nothing falls back to the rotated walk in focusNeighbour.
         return direction.isHorizontal() && this.focusNeighbour(direction) ? true : moved;
      }

      // With no usable focus, an applied press re-establishes focus instead of moving it.
      if(apply) {
         this.refocus();
      }

      return false;
   }

   public void refocus() {
      this.collectNodes();
      // A focused widget that is still active keeps its focus. Otherwise focus is dropped, the
      // first candidate that accepts focus takes it, and focusNeighbour then walks upward from
      // there.
      if(this.hasFocus()) {
         if(this.focused.isActiveAndVisible()) {
            this.requestFocus(this.focused);
            return;
         }

         this.focused = null;
      }

      for(Widget candidate : this.candidates) {
         if(this.requestFocus(candidate)) {
            this.focusNeighbour(Direction.UP);
            break;
         }
      }

   }

   public Widget getFocused() {
      Widget result;
      if(this.hasFocus() && this.focused.isActiveAndVisible()) {
         result = this.focused;
      } else {
         result = null;
      }

      return result;
   }

   public boolean hasFocus() {
      boolean result;
      if(this.focused != null && this.focused.getScene() == this.scene) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   public void activateFocused() {
      Widget current = this.focused;
      // Activation requires the focused widget to be active and visible, enabled, visible by its
      // property, and still in this scene.
      if(current != null && current.isActiveAndVisible() && current.enabledProperty.get() && current.visibleProperty.get() && current.getScene() == this.scene) {
         current.onActivate();
      }

   }

   public void onNodeRemoved(Widget removed) {
      if(this.focused != null) {
         if(this.focused == removed) {
            this.focused.focusedProperty.set(false);
            this.focused = null;
         } else {
            Widget ancestor;
            // Climbs from the focused widget's parent and stops at removed if removed is an
            // ancestor. In that case focus is cleared as well.
            for(ancestor = this.focused.getParent(); ancestor != null && ancestor != removed; ancestor = ancestor.getParent()) {
               ;
            }

            if(ancestor == removed) {
               this.focused.focusedProperty.set(false);
               this.focused = null;
            }
         }
      }

   }

   public boolean requestFocus(Widget target) {
      boolean onIOS = GameApplication.isIOS();
      boolean result = false;
      // Focus is refused on iOS, when the platform code is 'i', when focus display is switched
      // off, or for a null or inactive target. In those cases false is returned and nothing
      // changes.
      if(!onIOS && AppInstance.getInstance().getDeviceInfo().getPlatformCode() != 'i') {
         if(!GameApplication.displayFocusRequired || target == null || !target.isActiveAndVisible()) {
            return false;
         }

         // The previous widget's flag is cleared before the switch, so it no longer shows as
         // focused.
         if(this.focused != target) {
            if(this.focused != null) {
               this.focused.focusedProperty.set(false);
            }

            this.focused = target;
         }

         // The flag is set even when the target was already focused, so a repeated call re-asserts
         // it.
         this.focused.focusedProperty.set(true);
         boolean debug = SceneManager.debugMode;
         result = true;
      }

      return result;
   }

   public void collectNodes() {
      // The list is rebuilt from the root each time. Widgets that are not ready at this point stay
      // out until the next rebuild.
      this.candidates.clear();
      this.collectFocusable(this.root);
      boolean debug = SceneManager.debugMode;
   }
}
