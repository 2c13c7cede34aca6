/*
 * Runs a list of child tracks as one timeline. Its own advance is scaled by speed, or zeroed when
 * disabled, before the base class moves it. Each position the base reports is passed on by moving
 * every child by the difference to that position. When a child that is Animatable reports, its
 * value is emitted to the Event at the same index in valueSinks.
 */
package app.timeline;

import java.util.ArrayList;

import app.binding.Event;

public final class TrackGroup extends Track {

    /**
     * Holds the group position from the previous onPosition call; cycleIndex turns it into a cycle
     * number for comparison.
     */
    private int lastCycle;
    /**
     * Previous position passed to onPosition; the children's segments are judged against it.
     */
    private int lastValue;
    private boolean reverse;
    private double speed = 1;
    private int remainderMillis;

    private ArrayList<Track> tracks = new ArrayList(2);
    private ArrayList<Event> valueSinks = new ArrayList(2);
    private boolean enabled = true;

    public TrackGroup() {
        this(null, 0);
    }

    public TrackGroup(Easing easing, int start) {
        super(0,easing,start);
    }

    @Override
    boolean advanceBy(int amount, boolean fromSegments) {
        if (enabled) {
            if (speed == 0) {
                amount = 0;
            } else if (speed == -1) {
                amount *= -1;
            } else if (speed != 1) {
                long millisAmount = Math.round(amount * 1000L * speed) + remainderMillis;
                amount = (int) (millisAmount / 1000);
                remainderMillis = (int) (millisAmount % 1000);
            }
        } else {
            amount = 0;
        }
        // True only when a parent group steps this one through segments; it makes onPosition
        // update every child in list order.
        reverse = fromSegments;
        return super.advanceBy(amount, fromSegments);
    }

    @Override
    protected void onPosition(int position) {
            if (reverse || cycleIndex(lastCycle) != cycleIndex(getPosition())) {
                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.get(i);
                    if (track.advanceBy(position - track.getPosition(), true) && (track instanceof Animatable)) {
                        valueSinks.get(i).emit(((Animatable) track).getValue());
                    }
                }
            } else {
                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.get(i);
                    // Within the same cycle, children that were inside their cycle at the previous
                    // position are moved first, and all others after them.
                    if (track.segmentOf(lastValue) == 1) {
                        if (track.advanceBy(position - track.getPosition(),false) && (track instanceof Animatable)) {
                            valueSinks.get(i).emit(((Animatable) track).getValue());
                        }
                    }
                }
                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.get(i);
                    if (track.segmentOf(lastValue) != 1) {
                        if (track.advanceBy(position - track.getPosition(), false) && (track instanceof Animatable)) {
                            valueSinks.get(i).emit(((Animatable) track).getValue());
                        }
                    }
                }
            }
        lastValue = position;
        lastCycle = getPosition();
    }


    public void update(int amount) {
        advance(amount);
    }

    public boolean isFinished() {
        return isComplete();
    }
}
