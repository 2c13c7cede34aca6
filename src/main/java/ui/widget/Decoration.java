package ui.widget;

/**
 * Marks a widget that only decorates; the debug border leaves it out like a Gap or a Spacer.
 */
public interface Decoration {
}
