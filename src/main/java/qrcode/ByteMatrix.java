/*
 * A byte grid stored row by row, so every accessor takes x then y but indexes cells[y][x].
 * getCells returns the backing array itself, which lets MaskUtil scan rows directly, and writes
 * through it show up in get. toString prints one line per row, shows 0 and 1 as " 0" and " 1", and
 * shows any other value as two spaces.
 */
package qrcode;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * 2-dimensional byte array.
 * Elements are initially set to 0 (as in a default Java array).
 */
public final class ByteMatrix {

  private final byte[][] cells;
  private final int width;
  private final int height;

  /**
   * @param width horizontal dimension of 2D array
   * @param height vertical dimension of 2D array
   */
  public ByteMatrix(int width, int height) {
    // Array.newInstance with {height, width} gives byte[height][width] with every cell zero.
    cells = (byte[][]) Array.newInstance(byte.class, new int[]{height, width});
    this.width = width;
    this.height = height;
  }

  public void fill(byte value) {
    for (byte[] a:cells) {
      Arrays.fill(a, value);
    }
  }

  public byte get(int x, int y) {
    return cells[y][x];
  }

  public byte[][] getCells() {
    return cells;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  /**
   * The int is narrowed to a byte, so 256 is stored as 0 and 255 as -1, which toString prints as
   * blank.
   */
  public void set(int x, int y, int value) {
    cells[y][x] = (byte) value;
  }

  public void setBit(int x, int y, boolean bit) {
    cells[y][x] = bit ? (byte) 1 : 0;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder(2 * width * height + 2);
    for (int y = 0; y < height; ++y) {
      byte[] bytesY = cells[y];
      for (int x = 0; x < width; ++x) {
        switch (bytesY[x]) {
          case 0:
            result.append(" 0");
            break;
          case 1:
            result.append(" 1");
            break;
          default:
            result.append("  ");
            break;
        }
      }
      result.append('\n');
    }
    return result.toString();
  }
}
