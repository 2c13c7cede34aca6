/*
 * Number range model that can be chained to a following slider with link, which keeps this value
 * at most the next slider's value plus the offset. Linking marks the earlier slider pinned and the
 * later one anchored, so stepping pushes the neighbour along instead of stopping. With pinning
 * turned off, next() treats the neighbour's limit as the end of the range. current holds the upper
 * value that previous() wraps to and is refreshed whenever the next slider changes.
 */
package app.editor.triggers;

import app.widget.ModelObserver;
import app.widget.NumberRangeModel;

public class RangeSlider extends NumberRangeModel implements ModelObserver<Object> {

  private RangeSlider previous;

  private RangeSlider next;

  int prevOffset;

  int nextOffset;

  private boolean anchored;

  private boolean pinned;

  int minValue;

  int maxValue;

  int stepSize;

  int current;

  private boolean showAll;

  public RangeSlider(int min, int max, int step) {
    super(min, max, step);
    this.minValue = min;
    this.maxValue = max;
    this.stepSize = step;
    this.current = max;
  }

  /**
   * Pulls this slider down to the next slider's value plus nextOffset and cascades backwards.
   * Example, offset 0: next drops to 3 while this holds 5, so this becomes 3.
   */
  private void lowerTo(int start) {
    int target = start + nextOffset;
    if (target < getValue()) {
      setValue(target);
      current = target;
      if (previous != null)  {
        previous.lowerTo(target);
      }
    }
  }

  /**
   * Pushes this slider up to the previous slider's value minus the link offset, then cascades
   * forward.
   */
  private void raiseTo(int start) {
    int target = start + prevOffset;
    if (target > getValue()) {
      setValue(target);
      if (next != null)  {
        next.raiseTo(target);
      }
    }
  }

  @Override
  public String getText() {
    Integer value = getValue();
    if (value == maxValue && showAll) {
      return String.format("All (%d)", value);
    } else {
      return super.getText();
    }
  }

  @Override
  public void onChanged(Object newValue) {
     current = Math.min(next.getValue() + nextOffset, maxValue);
  }

  @Override
  public void next() {
    int target = getValue() + stepSize;
    if (target > maxValue || !pinned && next != null && target - nextOffset > next.getValue()) {
      if (isWrap()) {
        target = minValue;
        if (anchored && previous != null) {
          previous.lowerTo(target);
        }
      } else {
        return;
      }
    }
    setValue(target);
    if (pinned && next != null) {
      next.raiseTo(target);
    }
  }

  public void setPinned(boolean pinned) {
    this.pinned = pinned;
  }

  public void append(RangeSlider next) {
    link(next, 0);
  }

  @Override
  public void previous() {
    int target = getValue() - stepSize;
    if (target < minValue || !anchored && previous != null && target - prevOffset < previous.getValue()) {
      if (isWrap()) {
        target = current;
        if (pinned) {
          if (next != null) {
            next.raiseTo(target);
          }
        }
      } else {
        return;
      }
    }
    setValue(target);
    if (anchored && previous != null) {
      previous.lowerTo(target);
    }
  }

  public void link(RangeSlider next, int offset) {
    this.next = next;
    next.previous = this;
    next.prevOffset = -offset;
    this.nextOffset = offset;
    current = next.getValue() + offset;
    pinned = true;
    next.anchored = true;
    this.next.addListener(this);
  }
}
