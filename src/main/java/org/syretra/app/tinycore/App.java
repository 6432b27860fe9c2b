/*
 * Sets up JSON conversion and runs startup migrations when the application process is created.
 * onCreate first builds a Moshi instance and hands it to Locator through a MoshiResolver. Moshi
 * gets one added factory, built by reflecting over the @ToJson and @FromJson methods of a
 * JsonHexColorAdapter. It then checks the package signature and ends the process on a mismatch or
 * on any exception. Only when that check passes does it import legacy preferences, migrate stored
 * profiles and create default profiles, in that order.
 */
package org.syretra.app.tinycore;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.android.gms.common.Fix;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.ToJson;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.syretra.app.tinycore.json.JsonHexColorAdapter;

import unnamed.AdapterMethodsFactory;
import unnamed.AdapterMethodsFactory.AdapterMethod;
import unnamed.FromJsonMethod;
import unnamed.FromJsonWithDelegates;
import unnamed.JsonQualifiers;
import unnamed.Locator;
import unnamed.ProfileStorage;
import unnamed.MoshiResolver;
import unnamed.ToJsonMethod;
import unnamed.ToJsonWithDelegates;
import unnamed.AppPreferences;

public class App extends Application {

    /**
     * Walks the class chain of one JsonHexColorAdapter instance and turns each annotated method
     * into an AdapterMethod. The two lists are then registered as a single AdapterMethodsFactory.
     * Any method with a bad signature, or any conflict, throws IllegalArgumentException, and that
     * exception propagates out of onCreate.
     */
    private static Moshi createJsonAdapterFactory() {
        Moshi.Builder builder = new Moshi.Builder();
        {
            JsonHexColorAdapter adapter = new JsonHexColorAdapter();

            List<AdapterMethod> toAdapters = new ArrayList<>();
            List<AdapterMethod> fromAdapters = new ArrayList<>();

            // The loop stops before Object, so annotated methods declared in superclasses of the
            // adapter are collected too, and Object's own methods are never scanned.
            for (Class<?> c = adapter.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.isAnnotationPresent(ToJson.class)) {
                        // Making the method accessible lets the factory invoke private or
                        // package-private adapter methods later.
                        m.setAccessible(true);

                        Type returnType = m.getGenericReturnType();
                        Type[] methodParameters = m.getGenericParameterTypes();
                        Annotation[][] paramAnnotations = m.getParameterAnnotations();

                        AdapterMethod con;

                        // Writer form: JsonWriter first, a void return, and a parameter list
                        // accepted by checkParameters(2, ...). The value type comes from parameter
                        // 1, so void toJson(JsonWriter w, int color) is keyed by int.
                        if (methodParameters.length >= 2
                                && methodParameters[0] == JsonWriter.class
                                && returnType == Void.TYPE
                                && AdapterMethodsFactory.checkParameters(2, methodParameters)) {
                            Set<Annotation> qualifiers = JsonQualifiers.qualifiers(paramAnnotations[1]);
                            con = new ToJsonWithDelegates(methodParameters[1], qualifiers, adapter, m, methodParameters.length);
                        } else if (methodParameters.length != 1 || returnType == Void.TYPE) {
                            throw new IllegalArgumentException("Unexpected signature for " + m + ".\n"
                                    + "@ToJson method signatures may have one of the following structures:\n"
                                    + "    <any access modifier> void toJson(JsonWriter writer, T value) throws <any>;\n"
                                    + "    <any access modifier> void toJson(JsonWriter writer, JsonAdapter<any> delegate, <any more delegates>) throws <any>;\n"
                                    + "    <any access modifier> void toJson(JsonWriter writer, T value JsonAdapter<any> delegate, <any more delegates>) throws <any>;\n"
                                    + "    <any access modifier> R toJson(T value) throws <any>;\n");
                        } else {
                            // In the value-returning form R toJson(T), the method's own qualifiers
                            // go with the return type. The first parameter's qualifiers and
                            // nullability describe the value the method accepts.
                            Set<Annotation> annotations = JsonQualifiers.qualifiers(m);
                            Set<Annotation> qualifiers = JsonQualifiers.qualifiers(paramAnnotations[0]);
                            boolean nullable = JsonQualifiers.isNullable(paramAnnotations[0]);
                            con = new ToJsonMethod(methodParameters[0], qualifiers, adapter, m, methodParameters.length, nullable, returnType, annotations);
                        }

                        // Two @ToJson methods for the same type and qualifier set would be
                        // ambiguous. The one found second throws, and the message names both.
                        AdapterMethod conflict = AdapterMethodsFactory.findConflict(toAdapters, con.type, con.annotations);
                        if (conflict != null) {
                            throw new IllegalArgumentException("Conflicting @ToJson methods:\n"
                                    + "    " + conflict.description + "\n"
                                    + "    " + con.description);
                        }
                        toAdapters.add(con);
                    }

                    if (m.isAnnotationPresent(FromJson.class)) {
                        m.setAccessible(true);

                        Type returnType = m.getGenericReturnType();
                        Set<Annotation> annotations = JsonQualifiers.qualifiers(m);

                        Type[] methodParameters = m.getGenericParameterTypes();
                        Annotation[][] paramAnnotations = m.getParameterAnnotations();

                        AdapterMethod con;

                        // Reader form: JsonReader first and a non-void return. The adapter is
                        // keyed by the return type plus the method's qualifiers.
                        if (methodParameters.length > 0
                                && methodParameters[0] == JsonReader.class
                                && returnType != Void.TYPE
                                && AdapterMethodsFactory.checkParameters(1, methodParameters)) {
                            con = new FromJsonWithDelegates(returnType, annotations, adapter, m, methodParameters.length);
                        } else if (methodParameters.length != 1 || returnType == Void.TYPE) {
                            throw new IllegalArgumentException("Unexpected signature for " + m + ".\n"
                                    + "@FromJson method signatures may have one of the following structures:\n"
                                    + "    <any access modifier> R fromJson(JsonReader jsonReader) throws <any>;\n"
                                    + "    <any access modifier> R fromJson(JsonReader jsonReader, JsonAdapter<any> delegate, <any more delegates>) throws <any>;\n"
                                    + "    <any access modifier> R fromJson(T value) throws <any>;\n");
                        } else {
                            Set<Annotation> qualifiers = JsonQualifiers.qualifiers(paramAnnotations[0]);
                            boolean nullable = JsonQualifiers.isNullable(paramAnnotations[0]);
                            con = new FromJsonMethod(returnType, annotations, adapter, m, methodParameters.length, nullable, methodParameters, qualifiers);
                        }

                        AdapterMethod conflict = AdapterMethodsFactory.findConflict(fromAdapters, con.type, con.annotations);
                        if (conflict != null) {
                            throw new IllegalArgumentException("Conflicting @FromJson methods:\n"
                                    + "    " + conflict.description + "\n"
                                    + "    " + con.description);
                        }
                        fromAdapters.add(con);
                    }
                }
            }

            // An adapter with no annotated method at all is treated as a setup error instead of
            // adding an empty factory.
            if (toAdapters.isEmpty() && fromAdapters.isEmpty()) {
                throw new IllegalArgumentException("Expected at least one @ToJson or @FromJson method on "
                        + adapter.getClass().getName());
            }

            AdapterMethodsFactory factory = new AdapterMethodsFactory(toAdapters, fromAdapters);
            builder.add(factory);
        }

        return builder.build();
    }

    @Override
    public void onCreate() {
        // The resolver is installed before super.onCreate and before the migrations below, so any
        // code reached later in onCreate finds it set.
        Locator.setResolver(new MoshiResolver(createJsonAdapterFactory()));
        super.onCreate();
        // Compares the installed package's signature hash with the expected one and exits on mismatch.
        try {
            // Three Base64 strings are decoded at runtime. They are used as two method names and
            // one package name in the reflective calls below.
            String methodRef1 = new String(Base64.decode("Z2V0UGFja2FnZU1hbmFnZXI=", Base64.NO_WRAP));
            String methodRef2 = new String(Base64.decode("Z2V0UGFja2FnZUluZm8=", Base64.NO_WRAP));
            String methodRef3 = new String(Base64.decode("b3JnLm5lb3RlY2guYXBwLnRpbnljb3Jl", Base64.NO_WRAP));

            // The first name is looked up as a public no-argument method on this Application and
            // invoked on it. On its result, a public method taking a String and an int is then
            // called with the decoded package name and GET_SIGNATURES.
            Method method1 = getClass().getMethod(methodRef1);
            Object ref2 = method1.invoke(this);
            Method method2 = ref2.getClass().getMethod(methodRef2, String.class, int.class);
            Object ref3 = method2.invoke(ref2, methodRef3, PackageManager.GET_SIGNATURES);

            // The hashCode of the first element from Fix.getSignatures is written as decimal text,
            // Base64-encoded without wrapping, and compared as a string with the stored constant.
            String ref = new String(Base64.encode(("" + Fix.getSignatures((PackageInfo) ref3)[0].hashCode()).getBytes(), Base64.NO_WRAP), "UTF-8");
            if(!"LTQ3NDQ2MTgwNg==".equals(ref)){
                System.exit(0);
            }

        } catch (Exception e) {
            // The process also exits on a reflection failure, an unknown package, or a null or
            // empty signature array, since each of these throws into this catch. In those cases
            // the migrations below never run.
            System.exit(0);
        }

        // These three calls run only after the check passes, and in this fixed order: legacy
        // preferences, legacy profiles, then default profiles.
        AppPreferences.importLegacyPreferences(this);
        ProfileStorage.migrateLegacy(this);
        AppPreferences.createDefaultProfiles(this);

    }


}
