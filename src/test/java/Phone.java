import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game running in MicroEmulator (headless, in this JVM, memory record stores), reached by
 * reflection: the running classes come from the MIDlet class loader, not from this test's class path.
 * Keys go in through the canvas's keyPressed / keyReleased, as the phone sends them.
 * GameState fields are read with num / gs, others with get / set; call runs any method.
 */
class Phone {

    /** Key codes of the emulated device; boot checks that the first five give these game actions. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static Canvas game;
    static ClassLoader loader;
    /** The game loop's thread, and the lock of MicroEmulator's serviceRepaints that ends each of its frames. */
    static Thread loop;
    static Object paintLock;

    /** Test classes extend Phone to use its helpers unqualified. */
    protected Phone() {
    }

    /** Starts the MIDlet once per JVM (surefire gives each test class its own JVM). */
    static synchronized void boot() {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[]{"--resizableDevice", "320", "240", "RPGMIDlet"});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals("RPGMIDlet")) {
            throw new IllegalStateException("the emulator did not start RPGMIDlet: " + m);
        }
        loader = m.getClass().getClassLoader();
        await("the game canvas", () -> get("GameState", "instance") != null, 10000);
        game = (Canvas) get("GameState", "instance");
        await("the game loop", () -> (loop = loopThread()) != null, 10000);
        paintLock = get(get(Display.getDisplay(m), "eventDispatcher"), "serviceRepaintsLock");
        midlet = m;
        if (loader == Phone.class.getClassLoader()) {
            throw new IllegalStateException("the MIDlet runs on the test's own classes");
        }
        int[][] expect = {{UP, Canvas.UP}, {DOWN, Canvas.DOWN}, {LEFT, Canvas.LEFT}, {RIGHT, Canvas.RIGHT},
                {FIRE, Canvas.FIRE}};
        for (int[] e : expect) {
            if (game.getGameAction(e[0]) != e[1]) {
                throw new IllegalStateException("key " + e[0] + " is not game action " + e[1]);
            }
        }
    }

    /** Boots, then brings the game back to the title menu (state 11) with its own keys. */
    static void toTitle() {
        boot();
        await("the sound prompt", () -> num("gameState") != 12, 15000);
        for (int i = 0; i < 40 && num("gameState") != 11; i++) {
            homeStep();
        }
        await("the title menu", () -> num("gameState") == 11, 5000);
    }

    /** One key (or wait) toward the title, chosen from the state the game is in. */
    private static void homeStep() {
        int s = num("gameState");
        if ((Boolean) get(gs("pauseBox"), "visible")) {
            press(FIRE);
        } else if (s == 20 || s == 19) {
            press(FIRE);
        } else if (s == 13 || s == 16 || s == 17 || s == 18 || s == 15) {
            press(SOFT_RIGHT);
        } else if (s != 1) {
            frames(3);
        } else {
            int busy = num("mapMode");
            if (busy == 1) {
                press(num("pauseCursor") == 6 ? FIRE : UP);
            } else if (busy == 2 || busy == 4) {
                press(num("messageShown") == 1 ? FIRE : SOFT_RIGHT);
            } else if (busy == 3) {
                press((Boolean) get(gs("dialog"), "visible") ? SOFT_LEFT : SOFT_RIGHT);
                if ((Boolean) get(gs("dialog"), "visible")) {
                    press(DOWN);
                }
            } else if ((Boolean) get(gs("dialog"), "visible") || num("scriptIndex") >= 0) {
                press(FIRE);
            } else {
                press(SOFT_LEFT);
            }
        }
    }

    /** From any state: back to the title, then a new game through the loading screen to the map. */
    static void newGame() {
        toTitle();
        select(0);
        awaitMap();
    }

    /** newGame, then FIRE through the entry text until the player walks freely. */
    static void newGameWalking() {
        newGame();
        finishText();
    }

    /** FIRE until no map script waits on a text. */
    static void finishText() {
        for (int i = 0; i < 10 && num("scriptIndex") >= 0 && op() == 6; i++) {
            press(FIRE);
        }
        await("the script text to end", () -> num("scriptIndex") < 0, 2000);
    }

    /** On the title menu: moves to entry (0 new game .. 4 exit) and presses FIRE. */
    static void select(int entry) {
        while (num("titleCursor") != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Text of the text step (op 6) the running map script waits on. */
    static String shownText() {
        Object m = map();
        int id = elem(m, "secondArg", step());
        return ((String) get(m, "text")).substring(elem(m, "textStart", id), elem(m, "textEnd", id) + 1);
    }

    /** Player position in pixels. */
    static int px() {
        return num(map(), "pixelX");
    }

    static int py() {
        return num(map(), "pixelY");
    }

    /** GameState.heroes[i]. */
    static Object hero(int i) {
        return at(gs("heroes"), i);
    }

    /** heroes[member].stats: [0] HP, [1] MP, [2] attack. */
    static int[] stats(int member) {
        return (int[]) get(hero(member), "stats");
    }

    static boolean knows(int member, int skill) {
        for (byte id : (byte[]) get(hero(member), "skills")) {
            if (id == skill) {
                return true;
            }
        }
        return false;
    }

    static void pressTimes(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Element i of an int/byte array field of target. */
    static int elem(Object target, String array, int i) {
        return ((Number) at(get(target, array), i)).intValue();
    }

    /** Sets fields of enemy 0 (the one random battles on scene 47 draw), as pairs name, value. */
    static Object enemy(Object... fieldsAndValues) {
        Object e = at(gs("enemyTemplates"), 0);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            set(e, (String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return e;
    }

    /** From the start tile: walks right onto the wandering unit (27,21) until the battle begins. */
    static void walkIntoBattle() {
        pressUntil(RIGHT, () -> num("gameState") != 1, 30);
        await("the battle", () -> num("gameState") == 2 && (Boolean) gs("inBattle"), 10000);
    }

    /**
     * Waits until a party member's command menu is open in battle. The battle setup sets state 2
     * and the menu before it is done; inBattle is set once it is.
     */
    static void awaitCommand() {
        await("a command menu", () -> num("gameState") == 2 && (Boolean) gs("inBattle") && num("Battle", "phase") == 1
                && num("Battle", "subPhase") == 3 && !(Boolean) get("Battle", "turnPending"), 10000);
    }

    /** Waits for the map (state 1, busy 0) with input enabled. */
    static void awaitMap() {
        await("the map", () -> num("gameState") == 1 && num("mapMode") == 0 && (Boolean) gs("inputEnabled"), 15000);
        frames(1);
    }

    /** The map layer (GameState.layouts[0]). */
    static Object map() {
        return at(gs("mapLayers"), 0);
    }

    /** Action index of the step the running map script waits on. */
    static int step() {
        return ((Number) at(at(get(map(), "actions"), num("scriptIndex")), num("scriptStep"))).intValue();
    }

    /** Opcode of that step. */
    static int op() {
        return elem(map(), "actionType", step());
    }

    // ---------------------------------------------------------------- keys and time

    /**
     * One press and release; returns once the game loop has taken the key and drawn its frame.
     * The press goes in between two frames (betweenFrames), so the next frame reads it. A walking key
     * is released at once (held, it would walk on every frame); any other key is held until taken,
     * as an idle frame that ends between a press and its release would drop the key.
     */
    static void press(int key) {
        boolean walk = num("gameState") == 1 && num("mapMode") == 0 && key >= RIGHT && key <= UP;
        betweenFrames(() -> {
            call(game, "keyPressed", key);
            if (walk) {
                call(game, "keyReleased", key);
            }
        });
        await("key " + key + " to be taken", () -> num("pendingKey") == -1000, 5000);
        if (!walk) {
            call(game, "keyReleased", key);
        }
        frames(1);
    }

    /** Presses key until cond holds (at most max presses), each time until its step ends on a whole tile; for walking. */
    static void pressUntil(int key, Callable<Boolean> cond, int max) {
        for (int i = 0; i < max && !test(cond); i++) {
            press(key);
            await("the step to end", () -> num("gameState") != 1 || px() % 16 == 0 && py() % 16 == 0, 1000);
        }
        await("the walk to end", cond, 1000);
    }

    /**
     * Runs r while the game loop waits between two frames, in waitFrame on the serviceRepaints lock
     * that this thread holds: no frame can begin (and read noValue, or clear it at its end) and no
     * paint can run until r is done. A frame that is running meanwhile has already read its key.
     */
    static void betweenFrames(Runnable r) {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        long end = System.currentTimeMillis() + 5000 * SLACK;
        while (System.currentTimeMillis() < end) {
            synchronized (paintLock) {
                for (int i = 0; i < 20; i++) {
                    ThreadInfo t = threads.getThreadInfo(loop.getId(), 12);
                    LockInfo lock = t == null ? null : t.getLockInfo();
                    if (lock != null && lock.getIdentityHashCode() == System.identityHashCode(paintLock)
                            && Arrays.stream(t.getStackTrace()).anyMatch(e -> e.getMethodName().equals("waitFrame"))) {
                        r.run();
                        return;
                    }
                    sleep(1);
                }
            }
            // the loop waits on this lock inside a frame (a serviceRepaints before a battle): let it go on
            sleep(1);
        }
        throw new AssertionError("the game loop never waited between frames" + gameThread());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for n turns of the game loop (GameState.animTick counts them). */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int t = num("frameCounter");
            await("a frame", () -> num("frameCounter") != t, 3000);
        }
    }

    /** Timeouts are stretched by this much: they only decide how long a failing test waits, and a busy machine is slow. */
    static final int SLACK = 4;

    static void await(String what, Callable<Boolean> cond, long ms) {
        long end = System.currentTimeMillis() + ms * SLACK;
        while (!test(cond)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (gameState " + safeState() + ")"
                        + gameThread());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean test(Callable<Boolean> cond) {
        try {
            return cond.call();
        } catch (Exception e) {
            return false;
        }
    }

    /** Where the game loop is, or that it has ended. */
    private static String gameThread() {
        Thread t = loopThread();
        if (t == null) {
            return "; the game loop has ended";
        }
        StringBuilder b = new StringBuilder("; game loop:");
        for (StackTraceElement e : t.getStackTrace()) {
            b.append("\n  at ").append(e);
        }
        return b.toString();
    }

    /** The thread in GameState.run (at boot, the game loop is the only one), or null. */
    private static Thread loopThread() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().equals("GameState") && e.getMethodName().equals("run")) {
                    return t.getKey();
                }
            }
        }
        return null;
    }

    private static String safeState() {
        try {
            return String.valueOf(num("gameState")) + ", busy " + num("mapMode");
        } catch (RuntimeException e) {
            return "?";
        }
    }

    // ---------------------------------------------------------------- reflection

    static Class<?> cls(String name) {
        if (loader == null) {
            boot();
        }
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // superclass next
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + c.getName());
    }

    /** target: a class name (static field), or an object. */
    static Object get(Object target, String name) {
        try {
            if (target instanceof String) {
                return field(cls((String) target), name).get(null);
            }
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = target instanceof String ? field(cls((String) target), name) : field(target.getClass(), name);
            f.set(target instanceof String ? null : target, convert(value, f.getType()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GameState field, static or of the running instance, as an int. */
    static int num(String name) {
        Field f = field(cls("GameState"), name);
        try {
            Object v = f.get(Modifier.isStatic(f.getModifiers()) ? null : game);
            return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A GameState field, static or of the running instance. */
    static Object gs(String name) {
        Field f = field(cls("GameState"), name);
        try {
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : game);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static Object at(Object array, int i) {
        return Array.get(array, i);
    }

    /** target: a class name (static method), or an object; the method is found by name and arity. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof String ? cls((String) target) : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    Object[] a = new Object[args.length];
                    for (int i = 0; i < a.length; i++) {
                        a[i] = convert(args[i], m.getParameterTypes()[i]);
                    }
                    try {
                        // a method handle: Method.invoke would, after some calls, define an accessor
                        // class in the MIDlet class loader, which cannot load it
                        m.setAccessible(true);
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        if (!Modifier.isStatic(m.getModifiers())) {
                            h = h.bindTo(target);
                        }
                        return h.invokeWithArguments(a);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + "/" + args.length + " in " + c.getName());
    }

    private static Object convert(Object v, Class<?> type) {
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == byte.class || type == Byte.class) {
                return n.byteValue();
            }
            if (type == short.class || type == Short.class) {
                return n.shortValue();
            }
            if (type == int.class || type == Integer.class) {
                return n.intValue();
            }
        }
        return v;
    }
}
