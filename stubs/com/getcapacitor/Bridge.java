// Stand-in for Capacitor's Bridge, the host's link between the page and the plugins. It makes the
// registered plugins, keeps the events sent to the page in order, and passes activity results and
// permission answers on. The page itself (a WebView) is not rebuilt: the start and the tests play its
// part through the calls marked "for the page's side".
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Bridge {

    private final Activity activity;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.add(plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make plugin " + pluginClass, e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** Sends an event to the page: kept as "eventName target data". */
    public void triggerJSEvent(String eventName, String target, String data) {
        // The event is only recorded as a string in this stub for later reading, unlike
        // Capacitor's Bridge, which fires it in the WebView's JavaScript.
        events.add(eventName + " " + target + " " + data);
    }

    /** For the page's side: the events sent so far, in order. */
    public List<String> getEvents() {
        return new ArrayList<>(events);
    }

    /** For the page's side: the names of the loaded plugins, in load order. */
    public List<String> getPluginNames() {
        List<String> names = new ArrayList<>();
        for (Plugin plugin : plugins) names.add(nameOf(plugin));
        return names;
    }

    /** For the page's side: calls a plugin's method by name, as the page does, and returns the call. */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        for (Plugin plugin : plugins) {
            if (!nameOf(plugin).equals(pluginName)) continue;
            try {
                Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
                if (!method.isAnnotationPresent(PluginMethod.class)) break;
                method.invoke(plugin, call);
                return call;
            } catch (NoSuchMethodException | IllegalAccessException e) {
                break;
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(pluginName + "." + methodName + " threw", e.getCause());
            }
        }
        call.reject("not implemented: " + pluginName + "." + methodName);
        return call;
    }

    int requestCodeOf(Plugin plugin) {
        return plugins.indexOf(plugin);
    }

    /** An activity result goes only to the plugin whose annotation lists its request code. */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Plugin plugin : plugins) {
            for (int code : plugin.getClass().getAnnotation(CapacitorPlugin.class).requestCodes()) {
                if (code == requestCode) plugin.handleOnActivityResult(requestCode, resultCode, data);
            }
        }
    }

    void onRequestPermissionsResult(int requestCode) {
        if (requestCode >= 0 && requestCode < plugins.size()) {
            plugins.get(requestCode).onRequestPermissionsResult();
        }
    }

    private static String nameOf(Plugin plugin) {
        return plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
    }
}
