/*
 * Links a target property to either another property or a FloatSource. When built from a property,
 * the binding registers as that property's listener and copies the source's float value into the
 * target on each change, for as long as the target still holds this binding as its animatable. A
 * custom-function binding instead writes to the target whenever its value is asked for. As an
 * animatable it never completes, and advancing only returns true.
 */
package app.binding;

import app.timeline.Animatable;

final class Binding implements Animatable, Listener {
	private final Event target;
	private final Event source;
	private final boolean bidirectional;
	private final FloatSource customFunction;
	// 0 = plain, 1 = float to int, 2 = int to float, 3 = custom function
	private final int function;

	Binding(Event target, FloatSource customFunction) {
		this.target = target;
		this.source = null;
		this.bidirectional = false;
		this.customFunction = customFunction;
		this.function = 3;
	}

	Binding(Event target, Event source, boolean bidirectional) {
		this.target = target;
		this.source = source;
		this.bidirectional = bidirectional;
		this.customFunction = null;

		if (target instanceof IntProperty && source instanceof FloatProperty) {
			this.function = 1;
		} else if (target instanceof FloatProperty && source instanceof IntProperty) {
			this.function = 2;
		} else {
			this.function = 0;
		}

		// A property bound to itself is not registered as its own listener.
		if (source != target) {
			source.addListener(this);
		}
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	@Override
	public boolean advance(int delta) {
		return true;
	}

	@Override
	public void refresh() {}

	public Event getSource() {
		return source;
	}

	public Event getTarget() {
		return target;
	}

	public boolean isBidirectional() {
		return bidirectional;
	}

	@Override
	public float getValue() {
		if (function != 3) {
			return source.floatValue();
		} else {
			float result = customFunction.getFloat();
			target.applyValue(result);
			return result;
		}
	}

	// once the target is driven by something else, this binding detaches from its source
	@Override
	public void onChanged(Event property) {
		if (target.getAnimatable() != this) {
			source.removeListener(this);
		} else {
			target.applyValue(getValue());
		}
	}

	@Override
	public String toString() {
		return "Binding{target=" + this.target + ", source=" + this.source + (this.bidirectional ? ", bidirectional" : "") + (this.customFunction != null ? ", customFunction=" + this.customFunction : "") + (this.function != 0 ? ", function=" + this.function : "") + '}';
	}
}
