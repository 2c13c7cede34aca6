/*
 * Drives an integer position through a start offset, cycles of length units, an optional pause
 * between cycles and a repeat count, where -1 means endless. advanceBy splits a move that crosses
 * cycle boundaries into steps at each cycle start. advanceTo sorts the position into a segment:
 * before start, inside a cycle, or in a pause or past the end. It then calls the subclass's
 * onPosition with the eased in-cycle position, or with length once when a cycle ends.
 */
package app.timeline;

public abstract class Track {

    int length;
    Easing easing;
    int start;
    int pause;

    int repeats;

    int position;

    public boolean finished;

    public Track(int length, Easing easing, int start) {
        this.length = length;
        this.easing = easing;
        this.start = start;
        setRepeat(1, 0);
    }

    private int currentCyclePosition() {
        return cyclePosition(position);
    }

    private int cyclePosition(int positionInCycleDomain) {
        int position = positionInCycleDomain-start;
        // With one repeat the offset is used as is. Otherwise it wraps by length plus pause, and
        // past the end of a finite run it is measured from the last cycle's start. For example,
        // start 0, length 100, pause 20 and three repeats end at 340, so position 360 maps to
        // 360−240 = 120, outside the cycle.
        if (position > 0 && repeats != 1) {
            if (repeats == -1) {
                position %= length + pause;
            } else {
                int totalDuration = getEnd() - start;
                if (position >= totalDuration) {
                    position -= totalDuration - length;
                } else {
                    position %= length + pause;
                }
            }
        }
        return position;
    }

    private int cycleStart(int cycle) {
        return cycle < 0 ? 0 : start + cycle * (length + pause);
    }

    private boolean advanceTo(int position) {
        int oldSegment = this.position <= 0 ? 0 : getSegment();
        this.position = position;
        int segment = getSegment();
        if (segment == 1) {
            int cyclePosition = currentCyclePosition();
            onPosition(easing != null ? easing.ease(cyclePosition, length) : cyclePosition);
            return true;
        } else {
            // A cycle's end is reported as length once: on entering a pause or the end, or when
            // moving from inside a cycle back before the start.
            if (segment == 2 && oldSegment != 2 || segment == 0 && oldSegment == 1) {
                onPosition(length);
                return true;
            }
        }
        return false;
    }

    public final boolean isComplete() {
        return repeats != -1 && position >= getEnd();
    }

    public boolean advance(int amount) {
        return advanceBy(amount, false);
    }

    public final void refresh() {
        if (repeats == -1) {
            int delta = position - start;
            // An endless track becomes finite, with as many repeats as whole cycles have passed.
            // It then jumps to its end so onPosition can report the final length.
            repeats = delta >= 0 ? delta / (length + pause) : 0;
        }
        advanceTo(getEnd());
    }

    final int cycleIndex(int positionInCycleDomain) {
        int position = positionInCycleDomain-start;
        if (position < 0) {
            return -1;
        }
        if (length + pause <= 0) {
            return 0;
        }
        int currentCycle = position / (length + pause);
        if (repeats != -1) {
            return Math.min(repeats - 1, currentCycle);
        }
        return currentCycle;
    }

    public final int getLength() {
        return length;
    }

    final int getSegment() {
        return segmentOf(position);
    }

    final int segmentOf(int positionInCycleDomain) {
        int cyclePosition = cyclePosition(positionInCycleDomain);
        if (cyclePosition < 0) {
            return 0;
        }
        if (cyclePosition < length) {
            return 1;
        }
        return 2;
    }

    public final int getPosition() {
        return this.position;
    }

    public final int getEnd() {
        return this.repeats == -1 ? -1 : this.start + this.length * this.repeats + this.pause * (this.repeats - 1);
    }

    public final void setRepeat(int repeats, int pause) {
        // A zero-length track with no pause would make the cycle length zero, and the modulo in
        // cyclePosition would divide by zero, so it is kept to one repeat.
        if (length == 0 && repeats != 1 && pause == 0) {
            this.repeats = 1;
        } else {
            this.repeats = repeats;
            this.pause = pause;
        }
    }

    /**
     * Plays the track again from its beginning.
     */
    public final Track start() {
        // Resets only the position, to 0 rather than to start; repeats and finished keep their
        // values.
        this.position = 0;
        return this;
    }

    public final void stop() {
        setRepeat(-1, 0);
        this.finished = true;
    }

    protected void onWrap() {}

    protected abstract void onPosition(int position);

    boolean advanceBy(int amount, boolean fromSegments) {
        int currentBufferedPosition = position;
        int newBufferedPosition = currentBufferedPosition + amount;
        int currentBufferedCycle = cycleIndex(currentBufferedPosition);
        int newBufferedCycle = cycleIndex(newBufferedPosition);
        if (currentBufferedCycle == newBufferedCycle || amount <= 0) {
            if (!fromSegments) {
                return advanceTo(newBufferedPosition);
            }
            if (!advanceTo(newBufferedPosition)) {
                onPosition(length);
            }
            return true;
        }
        // After stop, crossing an odd number of cycles calls onWrap. Stepping to each cycle start
        // then lets every crossed cycle report, and length is reported whenever a step reports
        // nothing.
        if (finished && Math.abs(currentBufferedCycle - newBufferedCycle) % 2 == 1) {
            onWrap();
        }
        while (currentBufferedCycle < newBufferedCycle) {
            currentBufferedCycle++;
            if (!advanceTo(cycleStart(currentBufferedCycle))) {
                onPosition(length);
            }
        }
        if (position != newBufferedPosition) {
            advanceTo(newBufferedPosition);
        }
        return true;
    }

}
