/*
 * Concrete property reference whose constructor forwards receiver, owner, name, signature and
 * flags unchanged to the base.
 */
package reflection;

public class PropertyReferenceImpl extends PropertyReference {
    public PropertyReferenceImpl(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }

    /** Reads the property through its getter. */
    @Override
    public Object get() {
        return getGetter().call();
    }
}
