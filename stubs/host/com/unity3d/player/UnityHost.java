package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalralio.framework.unity.KS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the Unity engine's part of a run (the engine is not part of this project). Under
 * Robolectric it starts the app and its MainActivity, then reads the file named by the system
 * property "unity.calls": one call a line, a KS static method's name and then its arguments, as
 * the game's C# code passes them. A method of n parameters takes the first n-1 words and then the
 * rest of the line. Each call runs on the main thread; the host then lets the app's work settle and
 * prints the return value. UnityPlayer prints each message the game receives.
 *
 * Run through Maven: mvn -q test -Dtest=UnityHost -Dunity.calls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void run() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Class<? extends Activity> mainActivity = Class.forName(packageName + ".MainActivity").asSubclass(Activity.class);
        Robolectric.buildActivity(mainActivity).setup();
        settle();
        System.out.println("Unity: started " + mainActivity.getName());

        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            Method method = findMethod(words[0]);
            Class<?>[] types = method.getParameterTypes();
            String[] texts = types.length == 0 ? new String[0] : (words.length > 1 ? words[1] : "").split("\\s+", types.length);
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                args[i] = convert(types[i], i < texts.length ? texts[i] : "");
            }
            System.out.println("Unity -> KS." + line);
            Object result = method.invoke(null, args);
            settle();
            if (method.getReturnType() != void.class) {
                System.out.println("Unity <- KS." + method.getName() + " returned " + result);
            }
        }
    }

    private static Method findMethod(String name) {
        for (Method method : KS.class.getMethods()) {
            if (method.getName().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException("KS has no method " + name);
    }

    private static Object convert(Class<?> type, String text) throws Exception {
        if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == JSONObject.class) {
            return new JSONObject(text);
        } else if (Map.class.isAssignableFrom(type)) {
            Map<String, Object> map = new HashMap<>();
            JSONObject json = new JSONObject(text);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            return map;
        }
        return text;
    }

    /**
     * Lets the app's background threads finish and runs the main thread's due and soon-due work.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(100);
        }
    }
}
