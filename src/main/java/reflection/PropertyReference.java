package reflection;

public abstract class PropertyReference extends h6.p_2 implements l6.e_2 {
    public PropertyReference() {}

    public PropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    /**
     * With the basic factory, this reference is returned as its own reflection object.
     */
    @Override
    protected l6.a_2 computeReflected() {
        return Reflection.property(this);
    }

    /**
     * Calling with no arguments reads the current value.
     */
    @Override
    public Object invoke() {
        return get();
    }
}
