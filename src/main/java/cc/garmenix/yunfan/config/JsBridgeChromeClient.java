/*
 * The constructor builds one script, once. It defines a JavaScript object whose functions call
 * prompt() with a JSON description of the call and with the bridge name as the default value. The
 * script is loaded again on every progress change. onJsPrompt picks out bridge calls by that
 * default value and parses the JSON. invoke then finds a static method by name and argument count,
 * converts the arguments and returns the method's result as the prompt's answer.
 */
package cc.garmenix.yunfan.config;

import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Exposes the public static methods of a class to the page's JavaScript as an object under the
 * given name. A call from the page goes through prompt() to onJsPrompt, which calls the method
 * (with the WebView first, if the method takes one) and returns its result as a string. Shows the
 * loading progress in the progress bar, if one is given.
 */
public class JsBridgeChromeClient extends WebChromeClient {
    private final String injectedName;
    private final Class<?> injectedClass;
    private final ProgressBar progressBar;
    private final String injectScript;

    public JsBridgeChromeClient(String injectedName, Class<?> injectedClass, ProgressBar progressBar) {
        this.injectedName = injectedName;
        this.injectedClass = injectedClass;
        this.progressBar = progressBar;
        Set<String> names = new LinkedHashSet<>();
        for (Method method : injectedClass.getMethods()) {
            if (Modifier.isStatic(method.getModifiers())) names.add(method.getName());
        }
        // Method names are collected once, with duplicates removed, so overloads share one
        // JavaScript function. Example: with the name "B" and a method a, the call B.a(1,'x')
        // prompts with {"method":"a","args":[1,"x"]} and the default 'B'. A null answer becomes
        // undefined.
        injectScript = "javascript:(function(){if(window." + injectedName + ")return;var o={};"
                + new JSONArray(names) + ".forEach(function(n){o[n]=function(){"
                + "var r=prompt(JSON.stringify({method:n,args:Array.prototype.slice.call(arguments)}),'"
                + injectedName + "');return r===null?undefined:r;};});window." + injectedName + "=o;})()";
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The script is loaded on every progress step because a new page can replace window at any
        // point. The window guard in the script makes repeated loads do nothing once the object
        // exists.
        view.loadUrl(injectScript);
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            // The bar is hidden at 100 and shown again when a new load reports less.
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                              JsPromptResult result) {
        // Prompts whose default value is not the bridge name are ordinary page prompts and get the
        // default handling.
        if (!injectedName.equals(defaultValue)) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        try {
            JSONObject call = new JSONObject(message);
            Object returned = invoke(view, call.getString("method"), call.getJSONArray("args"));
            // A null return is answered with an empty string. Every bridge prompt is confirmed, so
            // the page never waits on an unanswered prompt.
            result.confirm(returned == null ? "" : String.valueOf(returned));
        } catch (Exception e) {
            Log.e("JsBridgeChromeClient", "JavaScript call failed: " + message, e);
            // Bad JSON, an unknown method or an exception thrown by the method is logged and also
            // answered with an empty string.
            result.confirm("");
        }
        // Returning true tells the WebView the prompt was handled here, so no prompt dialog
        // appears.
        return true;
    }

    private Object invoke(WebView view, String name, JSONArray args) throws Exception {
        for (Method method : injectedClass.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            // The bridge fills a leading WebView parameter itself and does not count it against
            // the page's arguments. For example, a method taking (WebView, String) matches a call
            // with one argument.
            int first = types.length > 0 && types[0] == WebView.class ? 1 : 0;
            // The first method in getMethods order that has this name, is static and has a
            // matching count wins. That array has no set order, so of two overloads with equal
            // counts either may be chosen.
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers())
                    || types.length - first != args.length()) {
                continue;
            }
            Object[] values = new Object[types.length];
            if (first == 1) values[0] = view;
            for (int i = first; i < types.length; i++) {
                // A JSON null becomes a Java null. An int parameter takes a number's intValue, so
                // 2.7 becomes 2, or it parses the text of a string such as "5". Every other
                // parameter receives a String.
                Object arg = args.isNull(i - first) ? null : args.get(i - first);
                if (types[i] == int.class || types[i] == Integer.class) {
                    values[i] = arg instanceof Number ? ((Number) arg).intValue() : Integer.parseInt(String.valueOf(arg));
                } else {
                    values[i] = arg == null ? null : String.valueOf(arg);
                }
            }
            return method.invoke(null, values);
        }
        // Reached when no method matches; the message gives the count the page passed.
        throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
    }
}
