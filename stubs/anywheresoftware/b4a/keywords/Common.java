// Stand-in for B4J's jCore library (the keywords: logging, strings and calls to subs), written from
// this project's calls alone.
package anywheresoftware.b4a.keywords;

import anywheresoftware.b4a.BA;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

public class Common {
    public static final boolean True = true;
    public static final boolean False = false;

    public static void LogImpl(String id, String message, int color) {
        System.out.println(message);
    }

    public static String BytesToString(byte[] data, int start, int length, String charset)
            throws UnsupportedEncodingException {
        return new String(data, start, length, charset);
    }

    public static Exception LastException(BA ba) {
        return ba.lastException;
    }

    public static boolean SubExists(BA ba, Object target, String sub) {
        return find(target, sub) != null;
    }

    public static Object CallSubNew(BA ba, Object target, String sub) throws Exception {
        return find(target, sub).invoke(target);
    }

    public static Object CallSubNew2(BA ba, Object target, String sub, Object arg) throws Exception {
        return find(target, sub).invoke(target, arg);
    }

    public static Object CallSubNew3(BA ba, Object target, String sub, Object arg1, Object arg2) throws Exception {
        return find(target, sub).invoke(target, arg1, arg2);
    }

    /** The next time the event is raised on ba, it resumes the sub instead of running a sub of its name. */
    public static void WaitFor(String event, BA ba, BA.ResumableSub sub, Object filter) {
        ba.waiting.put(event.toLowerCase(), sub);
    }

    // The sub "_" + lower-cased name of the object, or the static one of a Class.
    private static Method find(Object target, String sub) {
        Class<?> module = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : module.getMethods())
            if (m.getName().equals("_" + sub.toLowerCase())) return m;
        return null;
    }
}
