/*
 * Mutable float width and height pair that can be parsed from a "WxH" string, compared and scaled
 * in place. equals uses Float.compare while hasSize and sameAs use ==, so they disagree on NaN and
 * on 0.0 versus -0.0.
 */
package anim;

public class Size {
    public float width, height;

    public static Size parse(String str) throws Exception {
        // Splits only on lowercase x and needs two integer parts: "640x480" works, while "640X480"
        // and "1.5x2" throw.
        String[] strings = str.split("x");
        if (strings.length != 2) {
            throw new Exception("incorrect format:" + str + ", expected:###X###");
        }
        return new Size(Integer.parseInt(strings[0]), Integer.parseInt(strings[1]));
    }

    public boolean isEmpty() {
        // A zero or negative side counts as empty.
        return (width <= 0 || height <= 0);
    }

    public boolean hasSize(float width, float height) {
        return (this.width == width && this.height == height);
    }

    public boolean sameAs(Size size) {
        return (width == size.width && height == size.height);
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public Size() {
    }

    public void scaleToFit(float maxWidth, float maxHeight) {
        // The smaller ratio keeps the aspect: 200x100 into 100x100 gives min(0.5, 1) = 0.5 and
        // becomes 100x50; a zero side gives ratio 0, which wins unless the other ratio is
        // negative.
        float minScale = Math.min(
            (width != 0f) ? (maxWidth / width) : 0f,
            (height != 0f) ? (maxHeight / height) : 0f
        );
        width *= minScale;
        height *= minScale;
    }

    public void scaleToFill(float maxWidth, float maxHeight) {
        float minScale = Math.min(
            (width != 0f) ? (maxWidth / width) : 0f,
            (height != 0f) ? (maxHeight / height) : 0f
        );
        width *= minScale;
        height *= minScale;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void set(Size size) {
        this.width = size.width;
        this.height = size.height;
    }

    public String toString() {
        return width + "x" + height;
    }

    public int hashCode() {
        // 0.0 and -0.0 both contribute 0, matching equals treating them apart only through
        // Float.compare.
        int result = width != 0f ? Float.floatToIntBits(width) : 0;
        result = 31 * result + (height != 0f ? Float.floatToIntBits(height) : 0);
        return result;
    }

    @Override
    public boolean equals(Object v) {
        if (this == v)
            return true;
        if (!(v instanceof Size))
            return false;
        Size other = (Size) v;
        if (Float.compare(other.width, width) != 0)
            return false;
        return !(Float.compare(other.height, height) != 0);
    }
}
