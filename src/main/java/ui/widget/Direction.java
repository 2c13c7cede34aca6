/*
 * Five-value direction enum with axis tests and quarter-turn rotations; NONE belongs to neither
 * axis and rotates to itself.
 */
package ui.widget;

import app.render.EnumBase;

public final class Direction extends EnumBase {

  public static final Direction NONE = new Direction("NONE", 0);
  public static final Direction LEFT = new Direction("LEFT", 1);
  public static final Direction RIGHT = new Direction("RIGHT", 2);
  public static final Direction DOWN = new Direction("DOWN", 3);
  public static final Direction UP = new Direction("UP", 4);
  public static final Direction[] VALUES = {NONE, LEFT, RIGHT, DOWN, UP};

  private static final Direction[][] SLOT_TABLE = {
          new Direction[0],
          new Direction[1],
          new Direction[2],
          new Direction[3],
          new Direction[4]
  };

  public Direction(String name, int ordinal) {
    super(name, ordinal);
  }

  public boolean isHorizontal() {
    return this == LEFT || this == RIGHT;
  }

  public boolean isVertical() {
    return this == UP || this == DOWN;
  }

  /**
   * Maps LEFT to DOWN, RIGHT to UP, DOWN to RIGHT and UP to LEFT; any other ordinal, including
   * NONE's 0, keeps the initial NONE.
   */
  public Direction rotateClockwise() {
    Direction direction = Direction.NONE;
    // The switch works on ordinals, so the constants must keep the ordinals 1 to 4 given in their
    // declarations.
    switch (this.getOrdinal()) {
      case 1: {
        direction = Direction.DOWN;
        break;
      }
      case 2: {
        direction = Direction.UP;
        break;
      }
      case 3: {
        direction = Direction.RIGHT;
        break;
      }
      case 4: {
        direction = Direction.LEFT;
        break;
      }
      default:
        break;
    }
    return direction;
  }

  /**
   * Inverse of rotateClockwise (LEFT to UP, RIGHT to DOWN, DOWN to LEFT, UP to RIGHT), so applying
   * both returns the starting value.
   */
  public Direction rotateCounterClockwise() {
    Direction direction = Direction.NONE;
    switch (this.getOrdinal()) {
    case 1: {
      direction = Direction.UP;
      break;
    }
    case 2: {
      direction = Direction.DOWN;
      break;
    }
    case 3: {
      direction = Direction.LEFT;
      break;
    }
    case 4: {
      direction = Direction.RIGHT;
      break;
    }
    default:
      break;
    }
    return direction;
  }
}
