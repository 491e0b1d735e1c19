package unnamed;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts Uno.UnoBase in MicroEmulator inside the test JVM, as the emulator's window does, presses
 * the phone's keys and reads the game's state. The emulator loads the game's classes with its own
 * class loader, so they are reached by reflection. Each phone keeps its record stores in files of
 * its own, which a restart finds again.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    /** Only one phone runs at a time: a new start stops the one before. */
    private static Phone running;

    final String store;
    final String[] device;
    Object midlet;
    Object game;

    private Phone(String store, String[] device) {
        this.store = store;
        this.device = device;
    }

    /**
     * Starts the game, as on a new phone, on a 176x208 screen as the README's start command does,
     * or on the device class that the options name.
     */
    static Phone start(String name, String... device) throws Exception {
        return launch(name + System.nanoTime(), device.length > 0 ? device : new String[]{"--resizableDevice", "176", "208"});
    }

    private static Phone launch(String store, String... device) throws Exception {
        if (running != null) {
            running.stop();
        }
        Phone phone = new Phone(store, device);
        Object before = MIDletBridge.getCurrentMIDlet();
        String[] args = {"--quiet", "--rms", "file", "--id", store};
        String[] all = new String[args.length + device.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(device, 0, all, args.length, device.length);
        all[all.length - 1] = "Uno.UnoBase";
        // The emulator keeps the first store folder and the first --device it was given: make it
        // look again.
        field(Config.class, "meHome").set(null, null);
        if (device[0].equals("--device")) {
            field(DeviceFactory.class, "device").set(null, null);
        }
        Headless.main(all);
        phone.midlet = MIDletBridge.getCurrentMIDlet();
        if (phone.midlet == before) {
            throw new AssertionError("the MIDlet did not start");
        }
        phone.game = field(phone.midlet.getClass(), "game").get(phone.midlet);
        running = phone;
        return phone;
    }

    /**
     * Presses the keys, each with the phone's raw key code, as the emulator does: its event thread
     * hands each to the canvas's keyPressed. Returns once the event thread has handled them.
     */
    void press(int... keys) throws Exception {
        DisplayAccess display = access().getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            display.keyReleased(key);
        }
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        // A key that ends the MIDlet also ends its event thread.
        if (!done.await(10, TimeUnit.SECONDS) && !is("stopped")) {
            throw new AssertionError("the keys were not handled");
        }
    }

    /** The emulator's handle on the MIDlet, through which it starts, pauses and ends it. */
    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess((MIDlet) midlet);
    }

    /** Waits for the splash to finish loading, then ends it with a key. */
    void skipSplash() throws Exception {
        waitFor("loading", () -> is("loadingDone"));
        press(FIRE);
    }

    /** A first start: no sound, play as guest, always. */
    void toMainMenuAsGuest() throws Exception {
        skipSplash();
        press(SOFT_RIGHT, DOWN, SOFT_LEFT, SOFT_LEFT);
        check(num("currentScreen") == 5, "main menu");
    }

    /** A first start: no sound, a new user "Adgjmp" (keys 2..7), always played as. */
    void toMainMenuAsUser() throws Exception {
        skipSplash();
        press(SOFT_RIGHT, SOFT_LEFT, '2', '3', '4', '5', '6', '7', SOFT_LEFT, SOFT_LEFT);
        check(num("currentScreen") == 5, "main menu");
    }

    /** From the main menu, starts a new game and waits for this player's first turn. */
    void newGame() throws Exception {
        press(SOFT_LEFT, SOFT_LEFT);
        waitFor("own turn", () -> myTurn());
    }

    /** Ends the own turn by drawing, then passing if the drawn card could be played. */
    void drawAndPass() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the draw", () -> num("lastMessage") == 6 || myTurn() && num("pendingTypes.0") == 6);
        if (num("lastMessage") != 6) {
            press(SOFT_RIGHT);
        }
    }

    /**
     * This player's turn, once drawn: the painter sets the soft keys DRAW or PASS. The game drops a
     * redraw asked for while another is under way, so the turn is redrawn until they are set.
     */
    boolean myTurn() throws Exception {
        if (num("lastMessage") != 3 || num("activePlayer") != num("myIndex") || is("waitingForPlayer")) {
            return false;
        }
        if (num("rightKey") < 8) {
            call("refresh");
        }
        return num("rightKey") >= 8;
    }

    /** Ends the program and starts it again on the same record stores, past the splash. */
    Phone restart() throws Exception {
        stop();
        Phone again = launch(store, device);
        again.skipSplash();
        return again;
    }

    void stop() throws Exception {
        running = null;
        if (!is("stopped")) {
            access().destroyApp(true);
        }
    }

    /** A field of the game, or of what it holds, such as "players.0.cardCount". */
    Object get(String path) throws Exception {
        return read(game, path);
    }

    /** A field of any object, or of what it holds. */
    static Object read(Object value, String path) throws Exception {
        for (String part : path.split("\\.")) {
            value = Character.isDigit(part.charAt(0)) ? Array.get(value, Integer.parseInt(part)) : field(value.getClass(), part).get(value);
        }
        return value;
    }

    int num(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    boolean is(String path) throws Exception {
        return (Boolean) get(path);
    }

    void set(String path, Object value) throws Exception {
        write(game, path, value);
    }

    static void write(Object target, String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? target : read(target, path.substring(0, dot));
        field(owner.getClass(), path.substring(dot + 1)).set(owner, value);
    }

    /** A static field of a game class, such as ("BaseCanvas", "volume"). */
    Object statik(String className, String name) throws Exception {
        return field(gameClass(className), name).get(null);
    }

    /** Calls a method of the game, private ones too. */
    Object call(String name, Object... args) throws Exception {
        return invoke(game, name, args);
    }

    /** Calls a static method of a game class. */
    Object callStatic(String className, String name, Object... args) throws Exception {
        return invoke(gameClass(className), null, name, args);
    }

    /** A new instance of a game class, made with the emulator's class loader. */
    Object make(String className, Object... args) throws Exception {
        for (Constructor<?> constructor : gameClass(className).getConstructors()) {
            if (constructor.getParameterCount() == args.length) {
                return constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className);
    }

    Class<?> gameClass(String className) throws ClassNotFoundException {
        return Class.forName("unnamed." + className, true, game.getClass().getClassLoader());
    }

    static Object invoke(Object target, String name, Object... args) throws Exception {
        return invoke(target.getClass(), target, name, args);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * The engine paces the table at one step a second, about three seconds a computer turn, so
     * reverses and skips among the computers can keep the turn from this player for a minute.
     */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 180000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static void check(boolean condition, String what) {
        if (!condition) {
            throw new AssertionError(what);
        }
    }
}
