// Stand-in for B4J's jCore library (the runtime of a module: its subs, events and resumable subs),
// written from this project's calls alone.
package anywheresoftware.b4a;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public class BA {
    /** The one event thread: the program's start and every event run on it, one at a time, in order. */
    public static final ExecutorService loop = Executors.newSingleThreadExecutor();
    public static final ThreadLocal<Object> senderHolder = new ThreadLocal<>();
    public HashMap<String, Method> htSubs;
    /** The resumable sub that waits for each event (Common.WaitFor). */
    public final HashMap<String, ResumableSub> waiting = new HashMap<>();
    public Exception lastException;
    private final Object eventsTarget;

    public BA(String packageName, String className, Object eventsTarget) {
        this.eventsTarget = eventsTarget;
    }

    public void loadHtSubs(Class<?> module) {
        htSubs = new HashMap<>();
        for (Method m : module.getDeclaredMethods())
            if (m.getName().startsWith("_")) htSubs.put(m.getName().substring(1), m);
    }

    /** Resumes the sub that waits for the event, else runs the module's sub of that name, at once. */
    public Object raiseEvent2(Object sender, boolean allowDuringPause, String event, boolean throwErrorIfMissing,
            Object... params) throws Exception {
        event = event.toLowerCase();
        ResumableSub waiter = waiting.remove(event);
        if (waiter != null) {
            waiter.resume(this, params);
            return null;
        }
        Method sub = htSubs.get(event);
        if (sub == null) return null;
        senderHolder.set(sender);
        return sub.invoke(eventsTarget, params);
    }

    /** Hands an event from a socket or stream thread to the event thread, which drops it if live() is false by then. */
    public void raiseLater(BooleanSupplier live, String event, Object... params) {
        loop.execute(() -> {
            try {
                if (live.getAsBoolean()) raiseEvent2(null, false, event, false, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static boolean isShellModeRuntimeCheck(BA ba) {
        return false;
    }

    public void setLastException(Exception e) {
        lastException = e;
    }

    public static String NumberToString(long n) {
        return String.valueOf(n);
    }

    public static String ObjectToString(Object o) {
        return String.valueOf(o);
    }

    public interface SubDelegator {
        Object SubNotFound = new Object();

        Object callSub(String sub, Object sender, Object[] args) throws Exception;
    }

    public abstract static class ResumableSub {
        public int state;
        public int catchState;

        public abstract void resume(BA ba, Object[] result) throws Exception;
    }
}
