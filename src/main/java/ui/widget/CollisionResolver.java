/*
 * Keeps the padded input areas of widgets under a root from overlapping. resolve gathers the
 * deepest widgets with input listeners, resets each one's extra margins from its height, records
 * every overlapping pair in a packed long list, then shrinks the margins of each pair until they
 * stop overlapping. The target list, scratch rectangles and pair list are static and shared, so
 * calls must not overlap.
 */
package ui.widget;

import anim.Rect2;
import app.util2.LongList;
import app.widget.IconTextButton;
import java.util.ArrayList;

public class CollisionResolver {

  public static void resolve(Widget root) {
    if (root.isRoot) return;
    if (root instanceof IconTextButton) {
      return;
    }
    ArrayList<Widget> targets = pending;
    collectColliders(root, targets);
    applyCorrections(targets);
    detectCollisions(targets);
    resolveContacts(targets);
    targets.clear();
  }

  private static void applyCorrections(ArrayList<Widget> targets) {
    for (int i = targets.size() - 1; i >= 0; i--) {
      updateBounds(targets.get(i));
    }
  }

  public static void updateBounds(Widget target) {
    // Mask 12 covers bits 4 and 8, and with neither set the margins stay as they are. Both axes
    // take the height: a height of 40 gives offset -20 and size 40, centred on the widget.
    if (!target.hasFlag(12)) return;
    float extent = target.heightProperty.getFloatValue();
    if (target.hasFlag(4)) {
      target.extraY = -extent / 2.0f;
      target.extraHeight = extent;
    }
    if (target.hasFlag(8)) {
      target.extraX = -extent / 2.0f;
      target.extraWidth = extent;
    }
  }

  private static void collectColliders(Widget parent, ArrayList<Widget> out) {
    ArrayList<Widget> children = parent.children;
    int i = children.size() - 1;
    while (i >= 0) {
      Widget child = children.get(i);
      if (!child.inactive) {
        if (child.hasChildren()) {
          int mark = out.size();
          if (child.active) {
            collectColliders(child, out);
          }
          // A container counts only when its subtree added nothing, whether because none of it
          // listens or because the container is not active and was not searched. This way the
          // deepest listening widgets win.
          if (mark == out.size() && child.hasInputListeners()) {
            out.add(child);
          }
        } else if (child.hasInputListeners()) {
          out.add(child);
        }
      }
      --i;
    }
  }

  private static void detectCollisions(ArrayList<Widget> targets) {
    pairs.clear();
    for (int i = targets.size() - 1; i >= 0; i--) {
      Widget itemA = targets.get(i);
      itemA.fillGlobalBounds(scratchA);
      for (int j = targets.size() - 2; j >= 0; j--) {
        Widget itemB = targets.get(j);
        if (itemA == itemB) {
          continue;
        }
        itemB.fillGlobalBounds(scratchB);
        // clampInto writes the region shared by both bounds into scratchDelta; only a positive
        // width and height count as overlap.
        scratchDelta.clampInto(scratchA, scratchB);
        if (scratchDelta.width > 0 && scratchDelta.height > 0) {
          // The overlap area sits in the top bits, so it dominates the sort order of the pairs.
          long data = packPair(i, j, (int) (scratchDelta.width * scratchDelta.height));
          pairs.addSorted(data);
        }
      }
    }
  }

  private static float pullBottom(Widget item, float amount) {
    // The amount removed is clamped between 0 and extraHeight + extraY. With extraY -20 and
    // extraHeight 40, at most 20 is removed.
    float moved = Math.max(0.0f, Math.min(item.extraHeight + item.extraY, amount));
    item.extraHeight -= moved;
    return moved;
  }

  private static void separateHorizontally(Widget a, Widget b, float amount, boolean aLeft) {
    float leftover;
    if (!aLeft) {
      Widget tmp = b;
      b = a;
      a = tmp;
    }
    // a gives up to half from its width margin, b takes what is left through pullRight, and
    // whatever b could not give is taken from a again.
    leftover = amount - pullTop(a, amount / 2.0f);
    pullTop(a, leftover - pullRight(b, leftover));
  }

  private static float pullRight(Widget item, float amount) {
    // Moves extraX toward zero and shrinks extraWidth by the same amount. For example, extraX -20,
    // extraWidth 40 and amount 15 give -5 and 25.
    float moved = Math.min(-item.extraX, amount);
    item.extraX += moved;
    item.extraWidth -= moved;
    return moved;
  }

  private static void resolveContacts(ArrayList<Widget> targets) {
    // Walks the pairs from the end of the list; each pair is measured again because earlier pairs
    // may already have shrunk these margins.
    for (int i = pairs.size() - 1; i >= 0; i--) {
      long data = pairs.get(i);
      // unpackFirst reads the low 12 bits, which packPair fills from its second argument.
      int firstIndex = unpackFirst(data);
      int secondIndex = unpackSecond(data);
      Widget itemA = targets.get(firstIndex);
      Widget itemB = targets.get(secondIndex);
      itemA.fillGlobalBounds(scratchA);
      itemB.fillGlobalBounds(scratchB);
      scratchDelta.clampInto(scratchA, scratchB);
      if (scratchDelta.width <= 0 || scratchDelta.height <= 0) {
        continue;
      }
      // Stripping the vertical margins leaves the core rectangles, and the overlap test on them
      // picks which axis is cut first.
      scratchA.top -= itemA.extraY;
      scratchA.height -= itemA.extraHeight;
      scratchB.top -= itemB.extraY;
      scratchB.height -= itemB.extraHeight;
      boolean separated = scratchA.overlaps(scratchB);
      boolean aLeft;
      // When the cores do not overlap, the height margins are cut first and the width margins only
      // if overlap remains; otherwise the order is reversed.
      if (!separated) {
        separateVertically(itemA, itemB, scratchDelta.height, scratchA.top < scratchB.top);
        itemA.fillGlobalBounds(scratchA);
        itemB.fillGlobalBounds(scratchB);
        scratchDelta.clampInto(scratchA, scratchB);
        if (scratchDelta.width <= 0 || scratchDelta.height <= 0) {
          itemA.fillGlobalBounds(scratchA);
          continue;
        }
        aLeft = scratchA.left < scratchB.left;
        separateHorizontally(itemA, itemB, scratchDelta.width, aLeft);
        itemA.fillGlobalBounds(scratchA);
        continue;
      }
      separateHorizontally(itemA, itemB, scratchDelta.width, scratchA.left < scratchB.left);
      itemA.fillGlobalBounds(scratchA);
      itemB.fillGlobalBounds(scratchB);
      scratchDelta.clampInto(scratchA, scratchB);
      if (scratchDelta.width > 0 && scratchDelta.height > 0) {
        aLeft = scratchA.top < scratchB.top;
        separateVertically(itemA, itemB, scratchDelta.height, aLeft);
      }
      itemA.fillGlobalBounds(scratchA);
    }
  }

  private static float pullTop(Widget item, float amount) {
    float moved = Math.max(0.0f, Math.min(item.extraWidth + item.extraX, amount));
    item.extraWidth -= moved;
    return moved;
  }

  private static float pullLeft(Widget item, float amount) {
    float moved = Math.min(-item.extraY, amount);
    item.extraY += moved;
    item.extraHeight -= moved;
    return moved;
  }

  /**
   * Mirrors separateHorizontally on the height margins, with the widget that is higher on screen
   * taken as a after the swap.
   */
  private static void separateVertically(Widget a, Widget b, float amount, boolean aAbove) {
    float leftover;
    if (!aAbove) {
      Widget tmp = b;
      b = a;
      a = tmp;
    }
    leftover = amount - pullBottom(a, amount / 2.0f);
    pullBottom(a, leftover - pullLeft(b, leftover));
  }

  private static int unpackFirst(long data) {
    return (int) (data & 0xFFFL);
  }

  private static int unpackSecond(long data) {
    return (int) (data >> 12 & 0xFFFL);
  }

  // Layout: overlap area in bits 24+, first index in bits 12-23, second index in bits 0-11
  private static long packPair(int a, int b, int delta) {
    // For example, packPair(3, 5, 100) gives 100 << 24 | 3 << 12 | 5. Indices above 4095 are
    // masked, and the area is truncated to int before packing.
    return ((long) delta << 24) | ((long) b & 0xFFF) | ((long) (a & 0xFFF) << 12);
  }

  private static final ArrayList<Widget> pending = new ArrayList<Widget>();
  private static final Rect2 scratchA = new Rect2();
  private static final Rect2 scratchB = new Rect2();
  private static final Rect2 scratchDelta = new Rect2();
  private static final LongList pairs = new LongList(256);
}
