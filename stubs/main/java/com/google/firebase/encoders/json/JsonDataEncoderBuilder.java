package com.google.firebase.encoders.json;

import com.google.firebase.encoders.DataEncoder;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.annotations.Encodable;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Base64;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for firebase-encoders-json together with the encoders that the firebase-encoders
 * annotation processor generates (neither is served). The DataEncoder it builds writes an
 * @Encodable value as JSON by reflection: each public getter of the value's public type, getX or
 * isX, becomes the field "x", or the name its @Encodable.Field gives; @Encodable.Ignore getters
 * are left out. Byte arrays are written in Base64, enums by name, collections as arrays and other
 * objects as nested objects.
 */
public final class JsonDataEncoderBuilder {
    private boolean ignoreNullValues;

    public JsonDataEncoderBuilder ignoreNullValues(boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
        return this;
    }

    public DataEncoder build() {
        return new DataEncoder() {
            @Override
            public void encode(Object value, Writer writer) throws IOException {
                writer.write(encode(value));
            }

            @Override
            public String encode(Object value) {
                try {
                    return String.valueOf(toJson(value));
                } catch (ReflectiveOperationException | JSONException e) {
                    throw new EncodingException("Couldn't encode " + value, e);
                }
            }
        };
    }

    private Object toJson(Object value) throws ReflectiveOperationException, JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        // generated classes (AutoValue_...) are not public: their getters are read through the
        // public type they extend, where the annotations are
        Class<?> type = value.getClass();
        while (!Modifier.isPublic(type.getModifiers())) {
            type = type.getSuperclass();
        }
        JSONObject json = new JSONObject();
        for (Method getter : type.getMethods()) {
            String name = fieldName(getter);
            Object field = name == null ? null : getter.invoke(value);
            if (name != null && (field != null || !ignoreNullValues)) {
                json.put(name, toJson(field));
            }
        }
        return json;
    }

    private static String fieldName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() > 0
                || method.getDeclaringClass() == Object.class || method.isAnnotationPresent(Encodable.Ignore.class)) {
            return null;
        }
        Encodable.Field field = method.getAnnotation(Encodable.Field.class);
        if (field != null) {
            return field.name();
        }
        String name = method.getName();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
        if (prefix == 0 || name.length() == prefix) {
            return null;
        }
        return Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
    }
}
