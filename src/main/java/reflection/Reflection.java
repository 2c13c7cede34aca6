package reflection;

public class Reflection {
    private static final ReflectionFactory factory;

    static {
        // Uses the full reflection implementation when it is on the classpath and is a
        // ReflectionFactory. Any of the four caught failures falls back to the basic factory.
        // Other exceptions escape the static initializer.
        ReflectionFactory reflectionFactory = null;
        try {
            reflectionFactory = (ReflectionFactory)Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException e) {
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        }

        factory = reflectionFactory != null ? reflectionFactory : new ReflectionFactory();
    }

    private static final l6.b_2[] emptyKClasses = new l6.b_2[0];

    public static l6.b_2 getOrCreateKotlinClass(Class jClass) {
        return factory.getOrCreateKotlinClass(jClass);
    }

    public static l6.c_2 getOrCreateKotlinPackage(Class jClass) {
        return factory.getOrCreateKotlinPackage(jClass, "");
    }

    public static l6.d_2 function(h6.h_2 reference) {
        return factory.function(reference);
    }

    public static l6.e_2 property(PropertyReference reflection) {
        return factory.property(reflection);
    }

    public static String renderLambdaToString(h6.g_2 f) {
        return factory.renderLambdaToString(f);
    }

    public static String renderTypeToString(h6.l_2 type) {
        return factory.renderTypeToString(type);
    }
}
