/*
 * Collects the qualifier annotations of a method or a parameter into an unmodifiable set that
 * keeps declaration order. AdapterMethod compares such sets with the annotations of a request. A
 * separate check tells whether an annotation array includes one named Nullable.
 */
package unnamed;

import com.squareup.moshi.JsonQualifier;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the JSON qualifiers (annotations that carry @JsonQualifier) of a method or parameter.
 */
public final class JsonQualifiers {

    public static Set<Annotation> qualifiers(Annotation[] annotations) {
        Set<Annotation> result = new LinkedHashSet<>();
        for (Annotation annotation : annotations) {
            // The check is on the annotation's own type, which must carry @JsonQualifier; all
            // other annotations are left out.
            if (annotation.annotationType().isAnnotationPresent(JsonQualifier.class)) {
                result.add(annotation);
            }
        }
        // Set equality ignores order, so findConflict matches qualifiers however they were
        // declared.
        return Collections.unmodifiableSet(result);
    }

    public static Set<Annotation> qualifiers(Method method) {
        return qualifiers(method.getAnnotations());
    }

    /**
     * True when one of the annotations is named Nullable, whichever package it comes from.
     */
    public static boolean isNullable(Annotation[] annotations) {
        for (Annotation annotation : annotations) {
            // An empty array gives false.
            if (annotation.annotationType().getSimpleName().equals("Nullable")) {
                return true;
            }
        }
        return false;
    }
}
