/*
 * Thin wrappers that make a fresh Gson instance per call to turn objects into JSON and back,
 * logging errors and returning an empty string or null instead of the parsed value.
 */
package util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

public abstract class GsonUtils {

    /**
     * Describes ArrayList of elementClass at runtime so Gson builds elements of that class; a raw
     * ArrayList type would leave Gson filling the list with generic maps.
     */
    private static class ListParameterizedType implements ParameterizedType {
        Class elementClass;

        public ListParameterizedType(Class elementClass) {
            this.elementClass = elementClass;
        }

        @Override
        public Type[] getActualTypeArguments() {
            return new Type[]{this.elementClass};
        }

        @Override
        public Type getOwnerType() {
            // A null owner marks a top-level type.
            return null;
        }

        @Override
        public Type getRawType() {
            return ArrayList.class;
        }
    }

    public static <T> String toJson(T object) {
        try {
            return new Gson().toJson(object);
        } catch (Exception e) {
            EffectEngineLog.logError("GsonUtils", "bean2Json err:" + e.getMessage());
            return "";
        }
    }

    /**
     * Only JsonSyntaxException is caught; any other exception from Gson reaches the caller.
     */
    public static <T> T fromJson(String json_string, Class<T> clazz) {
        try {
            return new Gson().fromJson(json_string, clazz);
        } catch (JsonSyntaxException e) {
            EffectEngineLog.logError("GsonUtils", "json2Bean error:" + e.getMessage());
            return null;
        }
    }

    public static Object fromJsonWithType(String json, Type type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            EffectEngineLog.logError("GsonUtils", "json2Bean error:" + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null on malformed JSON; input holding an array of two objects yields a list of two
     * instances of clazz.
     */
    public static ArrayList fromJsonList(String json, Class clazz) {
        ParameterizedType type = new ListParameterizedType(clazz);
        try {
            return (ArrayList) new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            EffectEngineLog.logError("GsonUtils", "json2List error:" + e.getMessage());
            return null;
        }
    }

}
