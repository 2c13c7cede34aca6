/*
 * Keeps two byte arrays together and returns the same arrays it was given.
 */
package qrcode;

final class BytePair {

  private final byte[] first;
  private final byte[] second;

  BytePair(byte[] first, byte[] second) {
    this.first = first;
    this.second = second;
  }

  public byte[] getFirst() {
    return first;
  }

  public byte[] getSecond() {
    return second;
  }
}
