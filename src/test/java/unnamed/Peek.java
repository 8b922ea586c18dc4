package unnamed;

import java.lang.reflect.Field;

/** Reads a private field of a screen, for state the screens only show by drawing it. */
final class Peek {
    static Object field(Object owner, String name) {
        for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no field " + name);
    }

    /** Polls condition every 100 ms up to seconds; true when it became true. */
    static boolean within(int seconds, Condition condition) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.holds();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    private Peek() {
    }
}
