/*
 * Function reference carrying arity, owner, name, signature and flags; the constructor without a
 * receiver passes CallableReference.noReceiver, which leaves it unbound.
 */
package reflection;

public class FunctionReference extends kotlin.jvm.internal.FunctionReference {
    public FunctionReference(int arity, Class owner, String name, String signature, int flags) {
        super(arity, CallableReference.noReceiver, owner, name, signature, flags);
    }

    public FunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
