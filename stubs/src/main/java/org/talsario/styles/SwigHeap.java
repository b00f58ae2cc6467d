/*
 * Stand-in for the map renderer (native map SDK): the "native heap" behind the style wrappers.
 * The *ModuleJNI classes of this package are plain Java over this handle table; nothing is native.
 */
package org.talsario.styles;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles (never 0) to objects. A style or builder is a {@link State}: its class name and its properties.
 * Several handles may point at one object, like shared pointers; freeing a handle removes only that handle.
 */
public final class SwigHeap {

    /** A native style or builder object. */
    public static final class State {
        final String className;
        final Map<String, Object> props;

        State(String className, Map<String, Object> props) {
            this.className = className;
            this.props = props;
        }
    }

    private static final Map<Long, Object> HANDLES = new HashMap<>();
    private static long next = 1;

    private SwigHeap() {
    }

    public static synchronized long ref(Object obj) {
        if (obj == null) {
            return 0;
        }
        long handle = next++;
        HANDLES.put(handle, obj);
        return handle;
    }

    public static long alloc(String className) {
        return ref(new State(className, new HashMap<>()));
    }

    public static synchronized void free(long handle) {
        HANDLES.remove(handle);
    }

    public static synchronized Object get(long handle) {
        return HANDLES.get(handle);
    }

    static State state(long handle) {
        return (State) get(handle);
    }

    /** A new style object of the given class holding a copy of the builder's properties. */
    static long build(long builder, String styleClassName) {
        return ref(new State(styleClassName, new HashMap<>(state(builder).props)));
    }

    static String className(long handle) {
        return state(handle).className;
    }

    static void set(long handle, String property, Object value) {
        synchronized (SwigHeap.class) {
            state(handle).props.put(property, value);
        }
    }

    /** The property as stored, or def when it was never set. */
    @SuppressWarnings("unchecked")
    public static <T> T value(long handle, String property, T def) {
        synchronized (SwigHeap.class) {
            Object v = state(handle).props.get(property);
            return v == null ? def : (T) v;
        }
    }

    /** A colour property as its pointer value; white when never set. */
    static long color(long handle, String property) {
        return value(handle, property, 0x1FFFFFFFFL);
    }

    /** A new handle to a style object property (the caller's wrapper owns it), or 0. */
    static long object(long handle, String property) {
        return ref(value(handle, property, null));
    }
}
