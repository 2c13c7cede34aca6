/*
 * Static entry point that forwards every call to one factory chosen when the class loads. It first
 * tries to create Kotlin's full reflection implementation by class name. It falls back to the
 * plain ReflectionFactory when that class is absent or cannot be created or cast.
 */
package reflection;

public class Reflection {
    private static final ReflectionFactory factory;

    static {
        ReflectionFactory reflectionFactory = null;
        try {
            reflectionFactory = (ReflectionFactory)Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException e) {
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        // Any of the four caught exceptions leaves reflectionFactory null, which selects the
        // fallback here.
        factory = reflectionFactory != null ? reflectionFactory : new ReflectionFactory();
    }

    private static final kotlin.reflect.KClass[] emptyKClasses = new kotlin.reflect.KClass[0];

    public static kotlin.reflect.KClass getOrCreateKotlinClass(Class jClass) {
        return factory.getOrCreateKotlinClass(jClass);
    }

    public static kotlin.reflect.KDeclarationContainer getOrCreateKotlinPackage(Class jClass) {
        // Packages are created with an empty module name.
        return factory.getOrCreateKotlinPackage(jClass, "");
    }

    public static kotlin.reflect.KFunction function(kotlin.jvm.internal.FunctionReference reference) {
        return factory.function(reference);
    }

    public static kotlin.reflect.KProperty0 property(PropertyReference reflection) {
        return factory.property(reflection);
    }

    public static String renderLambdaToString(kotlin.jvm.internal.FunctionBase f) {
        return factory.renderLambdaToString(f);
    }

    public static String renderTypeToString(kotlin.jvm.internal.Lambda type) {
        return factory.renderTypeToString(type);
    }
}
