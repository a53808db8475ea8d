/*
 * Calls from page JS run through invoke. parseParams turns the params text into a JSON array,
 * findMethod picks the annotated method, getAnnotation reads its @Method, and toValues builds the
 * Java arguments, with the callback id added last. The shared state is the features map, keyed by
 * name and filled by bind, the fragment set through setFragment, and one static thread pool that
 * the async calls of all binders share. An async reply goes through onAsyncMethodResult, which
 * turns it into JSON with getResponseString and posts it to the UI thread; features that wait on
 * another activity call onAsyncMethodResult themselves later.
 */
package com.quadaza.mowbly.android.feature;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Binder;
import com.quadaza.mowbly.feature.Feature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The page's JS interface. Page JS calls invoke(feature, page, method, params, callbackId); the
 * binder finds the feature by name and the @Method by name and arguments, turns the JSON params
 * into the declared types and calls it. A sync method's Response is returned as JSON; an async
 * one runs on a worker thread and its Response goes back to the page through the callback.
 */
public class FeatureBinder implements Binder {

    private static final String TAG = "FeatureBinder";
    /**
     * A cached pool starts threads as async calls need them and reuses idle ones, so a slow method
     * does not hold up the others.
     */
    private static final ExecutorService asyncExecutor = Executors.newCachedThreadPool();

    protected String name = "FeatureBinder";
    protected final Map<String, Feature> features = new HashMap<String, Feature>();
    protected PageFragment fragment;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void bind(Feature feature) {
        // The binder is set on the feature before it is stored; a feature whose name is already
        // present replaces the old one.
        feature.setBinder(this);
        features.put(feature.getName(), feature);
    }

    public void bind(List<Feature> features) {
        for (Feature feature : features) {
            bind(feature);
        }
    }

    @Override
    public Feature get(String name) {
        return features.get(name);
    }

    public java.util.Set<String> getFeatureNames() {
        // A sorted copy, e.g. the names "ui" and "camera" give ["camera", "ui"]; changing it
        // leaves the map as it is.
        return new java.util.TreeSet<String>(features.keySet());
    }

    /**
     * Hands an activity result to every feature; each answers only its own request codes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Features that are not BaseFeature cannot take activity results and are skipped.
        for (Feature feature : features.values()) {
            if (feature instanceof BaseFeature) {
                ((BaseFeature) feature).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Feature feature : features.values()) {
            if (feature instanceof BaseFeature) {
                ((BaseFeature) feature).onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    public void setFragment(PageFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The page the binder serves: the page activity keeps it set to its active page.
     */
    public PageFragment getPageFragment() {
        return fragment;
    }

    public Page getPage() {
        PageFragment pageFragment = getPageFragment();
        return pageFragment != null ? pageFragment.getPage() : null;
    }

    /**
     * The activity comes from Mowbly's static slot, not from the fragment.
     */
    public PageActivity getActivity() {
        return Mowbly.getPageActivity();
    }

    @Override
    @JavascriptInterface
    public String invoke(String feature, String pageName, String method, String params) {
        // Without a callback id, async replies are sent with a null id.
        return invoke(feature, pageName, method, params, null);
    }

    @Override
    @JavascriptInterface
    public String invoke(String feature, String pageName, String method, String params, String callbackId) {
        Feature target = features.get(feature);
        if (target == null) {
            // Failures in the feature lookup, the method lookup and the arguments are answered
            // synchronously as a failed response, even for async methods, because nothing has been
            // queued yet.
            return getResponseString(Responses.failed("Feature " + feature + " not found"));
        }
        JsonArray args = parseParams(params);
        java.lang.reflect.Method javaMethod = findMethod(target.getClass(), method, args);
        if (javaMethod == null) {
            return getResponseString(Responses.failed("Method " + feature + "." + method + " not found"));
        }
        Method annotation = getAnnotation(javaMethod);
        final Object[] values;
        try {
            values = toValues(annotation, args, callbackId);
        } catch (RuntimeException e) {
            return getResponseString(Responses.failed("Invalid arguments for " + feature + "." + method + ": " + e.getMessage()));
        }
        // Stored on the feature so that a method answering later, from onActivityResult, can
        // address the page that called it.
        target.setCallingPageName(pageName);
        if (!annotation.async()) {
            // A sync method's Response is returned to JS directly; a null Response gives null.
            return getResponseString(call(target, javaMethod, values));
        }
        asyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = call(target, javaMethod, values);
                if (response != null) {
                    onAsyncMethodResult(callbackId, response, pageName);
                }
            }
        });
        // Async calls return null to JS at once. The worker sends the reply unless the method
        // returned null, which leaves the reply to the feature itself.
        return null;
    }

    public void onAsyncMethodResult(String callbackId, Response response, String pageName) {
        onAsyncMethodResult(callbackId, response, pageName, false);
    }

    /**
     * Hands the response to the page named pageName (else the active page) on the UI thread, as
     * __mowbly__.__CallbackClient.onreceive(callbackId, response, done).
     */
    public void onAsyncMethodResult(final String callbackId, final Response response, final String pageName, final boolean done) {
        // Converted to JSON on the calling thread; only the page lookup and the delivery run on
        // the main thread.
        final String responseString = getResponseString(response);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PageActivity activity = getActivity();
                PageFragment target = activity != null ? activity.getFragmentByName(pageName) : null;
                // A name that matches no fragment falls back to the binder's own fragment; with
                // neither, the reply is dropped with a warning.
                if (target == null) {
                    target = getPageFragment();
                }
                if (target != null) {
                    target.onCallbackReceive(callbackId, responseString, done);
                } else {
                    Logger.getLogger().warn(TAG, "No page for the reply to " + callbackId);
                }
            }
        });
    }

    /**
     * The response as JSON: {"code":..,"result":..[,"error":..,"description":..]}.
     */
    public String getResponseString(Response response) {
        if (response == null) {
            return null;
        }
        // result is always written, as JSON null when the response has none, while error and
        // description are written only when set. E.g. code 1 with result true gives
        // {"code":1,"result":true}.
        JsonObject json = new JsonObject();
        json.addProperty("code", response.getCode());
        json.add("result", toJson(response.getResult()));
        if (response.getError() != null) {
            json.addProperty("error", response.getError());
        }
        if (response.getErrorDescription() != null) {
            json.addProperty("description", response.getErrorDescription());
        }
        return json.toString();
    }

    private JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        // org.json objects are re-parsed from their text; any other object is converted by the
        // shared Gson.
        if (value instanceof JSONObject || value instanceof JSONArray) {
            return JsonParser.parseString(value.toString());
        }
        return Mowbly.getGson().toJsonTree(value);
    }

    private Response call(Feature target, java.lang.reflect.Method javaMethod, Object[] values) {
        try {
            return (Response) javaMethod.invoke(target, values);
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the feature arrive wrapped; the reply carries the cause's
            // message, or "null" when it has none.
            Throwable cause = e.getCause();
            Logger.getLogger().error(TAG, "Feature " + target.getName() + "." + javaMethod.getName() + " failed: " + cause);
            return Responses.failed(String.valueOf(cause.getMessage()));
        } catch (IllegalAccessException e) {
            return Responses.failed(e.getMessage());
        }
    }

    private static JsonArray parseParams(String params) {
        // Null or blank params mean no arguments, and a single non-array value becomes a
        // one-element array, e.g. "5" becomes [5].
        if (params == null || params.trim().isEmpty()) {
            return new JsonArray();
        }
        JsonElement parsed = JsonParser.parseString(params);
        if (parsed.isJsonArray()) {
            return parsed.getAsJsonArray();
        }
        JsonArray single = new JsonArray();
        single.add(parsed);
        return single;
    }

    /**
     * The public method of that name whose @Method (its own or the one of the method it overrides)
     * takes as many arguments as were given; among several, the one whose types fit the JSON
     * values.
     */
    private static java.lang.reflect.Method findMethod(Class<?> type, String name, JsonArray args) {
        java.lang.reflect.Method best = null;
        int bestScore = -1;
        // getMethods lists only public methods, inherited ones included; bridge methods are
        // skipped so that a generic override is not counted twice.
        for (java.lang.reflect.Method candidate : type.getMethods()) {
            if (!candidate.getName().equals(name) || candidate.isBridge()) {
                continue;
            }
            Method annotation = getAnnotation(candidate);
            // The JSON count must equal the number of declared @Argument entries, and the Java
            // parameter count must equal that number, plus one when callback is set.
            if (annotation == null || annotation.args().length != args.size()
                    || candidate.getParameterTypes().length != args.size() + (annotation.callback() ? 1 : 0)) {
                continue;
            }
            int score = 0;
            for (int i = 0; i < args.size(); i++) {
                if (fits(annotation.args()[i].type(), args.get(i))) {
                    score++;
                }
            }
            // Strictly greater, so a tie keeps the candidate met first. Because bestScore starts
            // at -1, even a score of 0 is chosen, which leaves type errors to toValues. E.g. for
            // ["a", 2], (String, int) scores 2 and beats (String, String) at 1.
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    private static Method getAnnotation(java.lang.reflect.Method method) {
        // Walks up the superclasses looking for the same name and parameter types, so an override
        // without @Method uses its parent's; interfaces are not searched.
        for (Class<?> type = method.getDeclaringClass(); type != null; type = type.getSuperclass()) {
            try {
                Method annotation = type.getDeclaredMethod(method.getName(), method.getParameterTypes()).getAnnotation(Method.class);
                if (annotation != null) {
                    return annotation;
                }
            } catch (NoSuchMethodException e) {
                // not declared at this level
            }
        }
        return null;
    }

    private static boolean fits(Class<?> type, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            // JSON null fits any reference type but no primitive.
            return !type.isPrimitive();
        }
        if (value.isJsonObject()) {
            return type == JsonObject.class;
        }
        if (value.isJsonArray()) {
            return type == JsonArray.class;
        }
        if (value.getAsJsonPrimitive().isBoolean()) {
            return type == boolean.class || type == Boolean.class;
        }
        if (value.getAsJsonPrimitive().isNumber()) {
            return type == int.class || type == Integer.class || type == long.class || type == Long.class
                    || type == double.class || type == Double.class || type == float.class || type == Float.class;
        }
        // Only strings are left here, and they fit only String, so a numeric string such as "12"
        // scores nothing for an int parameter, although toValue converts it if that method is
        // chosen.
        return type == String.class;
    }

    private static Object[] toValues(Method annotation, JsonArray args, String callbackId) {
        Argument[] declared = annotation.args();
        // One slot per declared argument, plus one for the callback id; args has exactly that many
        // elements because findMethod checked the counts.
        Object[] values = new Object[declared.length + (annotation.callback() ? 1 : 0)];
        for (int i = 0; i < declared.length; i++) {
            values[i] = toValue(declared[i].type(), args.get(i));
        }
        if (annotation.callback()) {
            values[declared.length] = callbackId;
        }
        return values;
    }

    private static Object toValue(Class<?> type, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            // Null becomes false for boolean and zero for other primitives, e.g. 0 for int and 0.0
            // for double; reference types get null.
            if (type == boolean.class) {
                return false;
            }
            return type.isPrimitive() ? toValue(type, JsonParser.parseString("0")) : null;
        }
        if (type == String.class) {
            // A primitive becomes its text, e.g. 5 becomes "5", and an object or array becomes its
            // JSON text.
            return value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
        if (type == JsonObject.class) {
            // A string that holds JSON is parsed, e.g. the text {"a":1} becomes an object; any
            // other text throws, and invoke reports that as invalid arguments.
            return value.isJsonObject() ? value.getAsJsonObject() : JsonParser.parseString(value.getAsString()).getAsJsonObject();
        }
        if (type == JsonArray.class) {
            return value.isJsonArray() ? value.getAsJsonArray() : JsonParser.parseString(value.getAsString()).getAsJsonArray();
        }
        if (type == boolean.class || type == Boolean.class) {
            return value.getAsBoolean();
        }
        if (type == int.class || type == Integer.class) {
            // A fractional number is truncated, e.g. 2.7 gives 2, and a numeric string such as
            // "12" is parsed.
            return value.getAsInt();
        }
        if (type == long.class || type == Long.class) {
            return value.getAsLong();
        }
        if (type == double.class || type == Double.class) {
            return value.getAsDouble();
        }
        if (type == float.class || type == Float.class) {
            return value.getAsFloat();
        }
        if (type == JsonElement.class) {
            return value;
        }
        // Any other type is read by the shared Gson.
        return Mowbly.getGson().fromJson(value, type);
    }
}
