package reflection;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Base for callable references. Owner, name and signature are fixed at construction; the
 * reflection object is built on first use.
 */
public abstract class CallableReference implements kotlin.reflect.KCallable, Serializable {

    /** Represents the absence of a receiver. */
    public static final Object noReceiver = NoReceiver.INSTANCE;

    /** Cached result of {@link #computeReflected()}. */
    private transient kotlin.reflect.KCallable reflected;

    /**
     * The receiver passed to the constructor when this callable reference is
     * bound to it. For callable references created without a receiver, it is {@link #noReceiver}.
     */
    protected final Object boundReceiver;

    private final Class<?> owner;
    private final String name;
    private final String signature;
    private final boolean isTopLevel;

    /**
     * Creates an unbound reference with null owner, name and signature.
     */
    public CallableReference() {
        this(noReceiver);
    }

    protected CallableReference(Object receiver) {
        this(receiver, null, null, null, false);
    }

    protected CallableReference(Object receiver, Class<?> owner, String name, String signature, boolean isTopLevel) {
        this.boundReceiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.isTopLevel = isTopLevel;
    }

    /**
     * Returns the reflection object corresponding to this callable.
     * The result is computed lazily on the first call and cached afterwards.
     */
    public kotlin.reflect.KCallable getReflected() {
        // Not synchronized, so concurrent first calls may each compute a value. The field is
        // transient, so a deserialized copy computes it again.
        kotlin.reflect.KCallable result = reflected;
        if (result == null) {
            result = computeReflected();
            reflected = result;
        }
        return result;
    }

    /**
     * Computes the reflection object returned by {@link #getReflected()}.
     */
    protected abstract kotlin.reflect.KCallable computeReflected();

    /**
     * @return the receiver of this bound callable reference or {@link #noReceiver}.
     * @see #boundReceiver
     */
    public Object getBoundReceiver() {
        return boundReceiver;
    }

    public String getName() {
        return name;
    }

    public kotlin.reflect.KDeclarationContainer getOwnerKClass() {
        // Returns null when no owner was given. Top-level owners map to a package, all others to a
        // class.
        return owner == null ? null
                : isTopLevel ? Reflection.getOrCreateKotlinPackage(owner)
                : Reflection.getOrCreateKotlinClass(owner);
    }

    public String getSignature() {
        return signature;
    }

    private static class NoReceiver implements Serializable {
        private static final NoReceiver INSTANCE = new NoReceiver();

        /**
         * Keeps a single instance after deserialization, so identity checks against noReceiver
         * still hold.
         */
        private Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }
    }
}
