/*
 * Fallback reflection for use without the full library: classes and packages are wrapped in plain
 * references, and function and property references serve as their own reflected form.
 */
package reflection;

public class ReflectionFactory {
    public kotlin.reflect.KClass getOrCreateKotlinClass(Class jClass) {
        return new kotlin.jvm.internal.ClassReference(jClass);
    }

    public kotlin.reflect.KDeclarationContainer getOrCreateKotlinPackage(Class jClass, String moduleName) {
        return new kotlin.jvm.internal.PackageReference(jClass, moduleName);
    }

    public kotlin.reflect.KFunction function(kotlin.jvm.internal.FunctionReference reference) {
        return reference;
    }

    public kotlin.reflect.KProperty0 property(PropertyReference reflection) {
        return reflection;
    }

    public String renderLambdaToString(kotlin.jvm.internal.FunctionBase f) {
        // Example: a first generic interface rendered as
        // kotlin.jvm.functions.Function1<java.lang.Integer, kotlin.Unit> becomes
        // Function1<java.lang.Integer, kotlin.Unit>; names without that prefix are returned whole.
        String string = f.getClass().getGenericInterfaces()[0].toString();
        if (string.startsWith("kotlin.jvm.functions.")) {
            return string.substring("kotlin.jvm.functions.".length());
        }
        return string;
    }

    public String renderTypeToString(kotlin.jvm.internal.Lambda type) {
        return renderLambdaToString(type);
    }
}
