// Stand-in for the host program's listener support: a proxy that passes each call on to all added listeners.
package de.prinonor.powerfolder.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public final class ListenerSupportFactory {

    private static final Logger LOG = Logger.getLogger(ListenerSupportFactory.class.getName());
    private static volatile boolean uiEnabled;

    private ListenerSupportFactory() {
    }

    /**
     * Set by a controller that runs with UI: then listeners whose fireInEventDispatchThread() is
     * true are called on the Swing event thread.
     */
    public static void setUIEnabled(boolean enabled) {
        uiEnabled = enabled;
    }

    /**
     * @return a T whose calls go to every listener added with addListener, in the order added.
     */
    public static <T> T createListenerSupport(Class<T> listenerInterface) {
        Object proxy = Proxy.newProxyInstance(listenerInterface.getClassLoader(),
            new Class<?>[]{listenerInterface}, new Broadcaster(listenerInterface));
        return listenerInterface.cast(proxy);
    }

    public static <T> void addListener(T support, T listener) {
        if (listener != null) {
            broadcaster(support).listeners.add(listener);
        }
    }

    public static <T> void removeListener(T support, T listener) {
        broadcaster(support).listeners.remove(listener);
    }

    private static Broadcaster broadcaster(Object support) {
        InvocationHandler handler = Proxy.getInvocationHandler(support);
        if (!(handler instanceof Broadcaster)) {
            throw new IllegalArgumentException("Not a listener support: " + support);
        }
        return (Broadcaster) handler;
    }

    private static final class Broadcaster implements InvocationHandler {
        private final Class<?> type;
        private final List<Object> listeners = new CopyOnWriteArrayList<>();

        Broadcaster(Class<?> type) {
            this.type = type;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "equals":
                    if (method.getParameterCount() == 1) {
                        return proxy == args[0];
                    }
                    break;
                case "hashCode":
                    if (method.getParameterCount() == 0) {
                        return System.identityHashCode(proxy);
                    }
                    break;
                case "toString":
                    if (method.getParameterCount() == 0) {
                        return "ListenerSupport<" + type.getSimpleName() + ">" + listeners;
                    }
                    break;
                case "fireInEventDispatchThread":
                    return false;
                default:
                    break;
            }
            for (Object listener : listeners) {
                if (uiEnabled && inEventDispatchThread(listener)) {
                    SwingUtilities.invokeLater(() -> call(listener, method, args));
                } else {
                    call(listener, method, args);
                }
            }
            return defaultValue(method.getReturnType());
        }

        private static boolean inEventDispatchThread(Object listener) {
            try {
                Method m = listener.getClass().getMethod("fireInEventDispatchThread");
                m.setAccessible(true);
                return Boolean.TRUE.equals(m.invoke(listener));
            } catch (ReflectiveOperationException | RuntimeException e) {
                return false;
            }
        }

        private static void call(Object listener, Method method, Object[] args) {
            try {
                method.setAccessible(true);
                method.invoke(listener, args);
            } catch (InvocationTargetException e) {
                LOG.log(Level.SEVERE, "Listener " + listener + " failed in " + method.getName()
                    + ": " + e.getCause(), e.getCause());
            } catch (IllegalAccessException e) {
                LOG.log(Level.SEVERE, "Unable to call listener " + listener + ": " + e, e);
            }
        }

        private static Object defaultValue(Class<?> type) {
            if (!type.isPrimitive() || type == void.class) {
                return null;
            }
            if (type == boolean.class) {
                return false;
            }
            if (type == char.class) {
                return '\0';
            }
            if (type == long.class) {
                return 0L;
            }
            if (type == float.class) {
                return 0f;
            }
            if (type == double.class) {
                return 0d;
            }
            if (type == int.class) {
                return 0;
            }
            return type == short.class ? (short) 0 : (byte) 0;
        }
    }
}
