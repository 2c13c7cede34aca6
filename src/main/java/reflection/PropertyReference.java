/*
 * Zero-argument property reference whose reflected form comes from Reflection.property, which with
 * the default factory is this object itself. Invoking it just reads the value through get.
 */
package reflection;

public abstract class PropertyReference extends kotlin.jvm.internal.PropertyReference0 implements kotlin.reflect.KProperty0 {
    public PropertyReference() {}

    public PropertyReference(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    @Override
    protected kotlin.reflect.KCallable computeReflected() {
        return Reflection.property(this);
    }

    @Override
    public Object invoke() {
        return get();
    }
}
