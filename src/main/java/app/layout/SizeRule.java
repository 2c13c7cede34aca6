/*
 * How a widget's size is decided: from its parent, from itself or from its children. VALUES lists
 * them in ordinal order, and isNotFromParent lets the stacks count only weights of children not
 * sized by their parent.
 */
package app.layout;

import app.render.EnumBase;

public class SizeRule extends EnumBase {
    public static final SizeRule FROM_PARENT = new SizeRule("FromParent", 0);
    public static final SizeRule FROM_ITSELF = new SizeRule("FromItself", 1);
    public static final SizeRule FROM_CHILDREN = new SizeRule("FromChildren", 2);
    public static final SizeRule[] VALUES = {
        FROM_PARENT,
        FROM_ITSELF,
        FROM_CHILDREN
    };

    public SizeRule(String name, int ordinal) {
        super(name, ordinal);
    }

    public boolean isNotFromParent() {
        return this != FROM_PARENT;
    }
}
