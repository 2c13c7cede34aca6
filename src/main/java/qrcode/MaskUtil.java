package qrcode;

final class MaskUtil {

  /**
   * Calculates how much penalty has to be applied to given QR code's matrix,
   * to lower the chance of QR being difficult to read for some barcode readers, due to
   * clustering of black bits. This method calculates overall penalty across given matrix
   * (both horizontal and vertical); it's a sum of penalty applied on each row and each column,
   * computed after conversion to lines of ones and zeros.
   *
   * @param matrix byte matrix representing QR code
   * @return penalty value as an int
   */
  static int totalPenalty(ByteMatrix matrix) {
    return runPenalty(matrix, true) + runPenalty(matrix, false);
  }

  /**
   * Calculates total penalty applied on set of ones and zeros for full QR matrix, but only in
   * single dimension. This method, when given dimension is a height of the matrix, treats each matrix
   * row as a series of ones and zeroes. Every row that starts a series of 5+ uniform bits
   * (which is a series of ones or zeros) means additional 3 penalty points. Every 5+
   * uniform bits in a series adds 1 penalty point.
   *
   * @param matrix
   *          QR code matrix
   * @param isHorizontal
   *          denotes calculation is to take place for QR code's rows
   * @return penalty value as an int
   */
  private static int runPenalty(ByteMatrix matrix, boolean isHorizontal) {
    // numMatrixBits is the number of lines scanned and numMatrixBytes the cells per line;
    // horizontal mode walks rows, vertical mode walks columns.
    int numMatrixBits = isHorizontal ? matrix.getHeight() : matrix.getWidth();
    int numMatrixBytes = isHorizontal ? matrix.getWidth() : matrix.getHeight();
    byte[][] bits = matrix.getCells();
    int totalPenalty = 0;
    int numSameBitCells;
    int prevBit;
    for (int i = 0; i < numMatrixBits; ++i) {
      numSameBitCells = 0;
      // -1 matches no cell value, so the first cell of each line always starts a new run.
      prevBit = -1;
      for (int j = 0; j < numMatrixBytes; ++j) {
        int bit = isHorizontal ? bits[i][j] : bits[j][i];
        if (bit == prevBit) {
          numSameBitCells += 1;
        } else {
          if (numSameBitCells >= 5) {
            // A finished run of n cells, n at least 5, costs n - 2: 5 cells cost 3, 7 cells cost
            // 5.
            totalPenalty += numSameBitCells - 2;
          }
          numSameBitCells = 1;  // Include the cell itself.
          prevBit = bit;
        }
      }
      // A run reaching the end of the line has no change of bit to close it, so it is scored here.
      if (numSameBitCells >= 5) {
        totalPenalty += numSameBitCells - 2;
      }
    }
    return totalPenalty;
  }

  /**
   * Calculates 2x2 block penalty, granted for every block of same color eg. 2x2 black block.
   * Each block grants 3 penalty points.
   *
   * @param matrix QR code matrix
   */
  static int blockPenalty(ByteMatrix matrix) {
    byte[][] bits = matrix.getCells();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    // Penalize two-by-two blocks.
    for (int y = 0; y < height - 1; ++y) {
      byte[] bitsY = bits[y];
      // Stopping at width - 1 and height - 1 keeps x + 1 and y + 1 in range.
      for (int x = 0; x < width - 1; ++x) {
        int value = bitsY[x];
        // Blocks overlap, so a uniform 3x3 area counts 4 blocks, 12 points.
        if (value == bitsY[x + 1] && value == bits[y + 1][x] && value == bits[y + 1][x + 1]) {
          penalty += 1;
        }
      }
    }
    return 3 * penalty;  // Three points for each block.
  }

  /**
   * Searches our classic 1/1/3/1/1 finder pattern as in QR code standard specification. 
   * The specified pattern is searched for in the whole matrix, both in rows and columns.
   * Each pattern must have four light modules before or after it
   * (0000 1011101 or 1011101 0000).
   * Each pattern found gives 40 penalty points.
   *
   * @param matrix QR code matrix
   */
  static int finderPenalty(ByteMatrix matrix) {
    byte[][] bits = matrix.getCells();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    int penalty = 0;
    for (int y = 0; y < height; ++y) {
      for (int x = 0; x < width; ++x) {
        byte[] bitsY = bits[y];  // We can at least optimize this access
        // x + 6 < width is tested first so the pattern reads stay in bounds; the four-cell margins
        // are clamped, so a pattern at the border counts its outer side as light.
        if (x + 6 < width && bitsY[x] == 1 && bitsY[x + 1] == 0 && bitsY[x + 2] == 1 &&
            bitsY[x + 3] == 1 && bitsY[x + 4] == 1 && bitsY[x + 5] == 0 && bitsY[x + 6] == 1 &&
            (isWhiteRun(bitsY, x - 4, x) ||
             isWhiteRun(bitsY, x + 7, x + 11))) {
          penalty += 1;
        }
        // Same test down column x; y + 6 < height guards the reads.
        if (y + 6 < height && bits[y][x] == 1 && bits[y + 1][x] == 0 && bits[y + 2][x] == 1 &&
            bits[y + 3][x] == 1 && bits[y + 4][x] == 1 && bits[y + 5][x] == 0 && bits[y + 6][x] == 1 &&
           (isWhiteColumnRun(bits, x, y - 4, y) ||
            isWhiteColumnRun(bits, x, y + 7, y + 11))) {
          penalty += 1;
        }
      }
    }
    // Row and column matches count separately: 2 matches give 80.
    return 40 * penalty;  // Penalty of one finder pattern is 40 points.
  }

  /**
   * The main goal is to have half of the matrix dark and the other half white.
   * Penalize each 5% of the difference between the two halves
   *
   * @param matrix QR code matrix
   */
  static int balancePenalty(ByteMatrix matrix) {
    byte[][] cells = matrix.getCells();
    int width = matrix.getWidth();
    int height = matrix.getHeight();
    
    int dark = 0;
    for (int y = 0; y < height; ++y) {
      byte[] cellsY = cells[y];
      for (int x = 0; x < width; ++x) {
        if (cellsY[x] == 1) {
          dark += 1;
        }
      }
    }
    // |2*dark - total| * 10 / total gives the distance from 50% dark in whole 5% steps, truncated.
    // Example: 441 cells, 265 dark gives 89 * 10 / 441 = 2, so 20 points. An empty matrix divides
    // by zero and throws ArithmeticException.
    int fivePercentVariances = Math.abs(2*dark - (matrix.getHeight() * matrix.getWidth())) * 10 / (matrix.getHeight() * matrix.getWidth());
    return fivePercentVariances * 10;  // Penalty of one step is 10.
  }

  private static boolean isWhiteRun(byte[] array, int fromIndex, int toIndex) {
    // Ranges running past either end check only the part inside; an empty range returns true.
    fromIndex = Math.max(fromIndex, 0);
    toIndex = Math.min(toIndex, array.length);

    for (int i = fromIndex; i < toIndex; i++) {
      if (array[i] == 1) {
        return false;
      }
    }
    return true;
  }

  private static boolean isWhiteColumnRun(byte[][] array, int columnIndex, int fromIndex, int toIndex) {
    fromIndex = Math.max(fromIndex, 0);
    // Only the row range is clamped; columnIndex must already be valid.
    toIndex = Math.min(toIndex, array.length);

    for (int i = fromIndex; i < toIndex; i++) {
      if (array[i][columnIndex] == 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Finds if the cell at the mask pattern on given (x, y) coordinates should
   * be masked.
   *
   * @param pattern
   *          mask pattern
   * @param x
   *          x coordinate
   * @param y
   *          y coordinate
   * @return true if the cell at the mask pattern on given (x, y) coordinates should be masked, false otherwise
   */
  static boolean isMasked(int pattern, int x, int y) {
    int temp;
    // Each formula yields 0 exactly where the cell is masked.
    switch (pattern) {

    case 0:
      temp = (y + x) & 1;
      break;

    case 1:
      temp = y & 1;
      break;

    case 2:
      // Every third column, starting at x = 0.
      temp = x % 3;
      break;

    case 3:
      temp = (y + x) % 3;
      break;

    case 4:
      // Alternates blocks two rows high and three columns wide.
      temp = (y / 2 + x / 3) & 1;
      break;

    case 5:
      temp = y * x;
      // Masked only when x*y is both even and divisible by 3: x = 2, y = 3 gives 0 + 0, but x = 1,
      // y = 3 gives 1 + 0.
      temp = (temp&1) + temp % 3;
      break;

    case 6:
      temp = y * x;
      temp = (temp&1) + (temp % 3);
      // Only the parity of the sum counts: x = 1, y = 2 gives 0 + 2, even, so masked.
      temp = temp&1;
      break;

    case 7:
      temp = (((y + x)&1) + ((y * x) % 3));
      temp = temp&1;
      break;

    // Only patterns 0 to 7 are accepted.
    default:
      throw new IllegalArgumentException("Invalid mask pattern: " + pattern);
    }
    return temp == 0;
  }
}
