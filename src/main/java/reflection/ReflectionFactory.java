package reflection;

public class ReflectionFactory {
    public l6.b_2 getOrCreateKotlinClass(Class jClass) {
        return new h6.e_2(jClass);
    }

    public l6.c_2 getOrCreateKotlinPackage(Class jClass, String moduleName) {
        return new h6.m_2(jClass, moduleName);
    }

    /**
     * Without the full implementation, references act as their own reflection objects.
     */
    public l6.d_2 function(h6.h_2 reference) {
        return reference;
    }

    public l6.e_2 property(PropertyReference reflection) {
        return reflection;
    }

    public String renderLambdaToString(h6.g_2 f) {
        // Needs at least one implemented interface. For example,
        // "kotlin.jvm.functions.Function1<java.lang.String, kotlin.Unit>" becomes
        // "Function1<java.lang.String, kotlin.Unit>". A non-generic interface prints with a
        // leading "interface ", so nothing is stripped.
        String string = f.getClass().getGenericInterfaces()[0].toString();
        if (string.startsWith("kotlin.jvm.functions.")) {
            return string.substring("kotlin.jvm.functions.".length());
        }
        return string;
    }

    public String renderTypeToString(h6.l_2 type) {
        return renderLambdaToString(type);
    }
}
