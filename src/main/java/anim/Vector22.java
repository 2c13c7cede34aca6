/*
 * Mutable 2D float point with in-place add and set, and a test of whether it lies past another
 * point along a Direction. isBeyond compares x for ordinals 1 and 2 and y for 3 and 4, and gives
 * false for any other ordinal; inDirection just calls it.
 */
package anim;

import ui.widget.Direction;

public class Vector22 {
    public float x, y;

    public void add(Vector22 vec) {
        x += vec.x;
        y += vec.y;
    }
    public Vector22(float posX, float posY) {
        x = posX;
        y = posY;
    }

    public Vector22() {}

    public boolean isBeyond(Vector22 vec, Direction dir) {
        switch (dir.getOrdinal()) {
            case 2:
                return x > vec.x;
            case 1:
                return x < vec.x;
            case 3:
                return y > vec.y;
            case 4:
                return y < vec.y;
            default:
                return false;
        }
    }

    public void set(float posX, float posY) {
        x = posX;
        y = posY;
    }

    public String toString() {
        return x + "," + y;
    }

    public boolean inDirection(Vector22 origin, Direction dir) {
        return isBeyond(origin, dir);
    }
}
