// Stand-in for AndroidEventBus (not served by any registry): EventBus, delivers a posted event on the main thread
// to every registered @Subscriber method whose tag matches and whose one parameter accepts the event.
package org.simple.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.os.Handler;
import android.os.Looper;

public class EventBus {

	private static final EventBus sDefault = new EventBus();

	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<Subscription>();

	public static EventBus getDefault() {
		return sDefault;
	}

	public void register(Object subscriber) {
		for (Class<?> c = subscriber.getClass(); c != null && !c.getName().startsWith("java.")
				&& !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				Subscriber annotation = method.getAnnotation(Subscriber.class);
				if (annotation == null || method.getParameterTypes().length != 1) {
					continue;
				}
				method.setAccessible(true);
				Subscription subscription = new Subscription(subscriber, method, annotation.tag());
				if (!subscriptions.contains(subscription)) {
					subscriptions.add(subscription);
				}
			}
		}
	}

	public void unregister(Object subscriber) {
		for (Subscription subscription : subscriptions) {
			if (subscription.subscriber == subscriber) {
				subscriptions.remove(subscription);
			}
		}
	}

	/**
	 * Only the tagged form exists here; AndroidEventBus also offers post(event) with the default
	 * tag, and delivers on the thread each subscriber's mode asks for, rather than always on the
	 * main thread.
	 */
	public void post(final Object event, final String tag) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(event, tag);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					deliver(event, tag);
				}
			});
		}
	}

	private void deliver(Object event, String tag) {
		for (Subscription subscription : subscriptions) {
			if (subscription.tag.equals(tag) && subscription.type.isInstance(event)) {
				try {
					subscription.method.invoke(subscription.subscriber, event);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static Class<?> wrap(Class<?> type) {
		if (type == boolean.class) {
			return Boolean.class;
		} else if (type == int.class) {
			return Integer.class;
		} else if (type == long.class) {
			return Long.class;
		} else if (type == float.class) {
			return Float.class;
		} else if (type == double.class) {
			return Double.class;
		} else if (type == char.class) {
			return Character.class;
		} else if (type == byte.class) {
			return Byte.class;
		} else if (type == short.class) {
			return Short.class;
		}
		return type;
	}

	private static class Subscription {
		final Object subscriber;
		final Method method;
		final String tag;
		final Class<?> type;

		Subscription(Object subscriber, Method method, String tag) {
			this.subscriber = subscriber;
			this.method = method;
			this.tag = tag;
			this.type = wrap(method.getParameterTypes()[0]);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Subscription && ((Subscription) o).subscriber == subscriber
					&& ((Subscription) o).method.equals(method);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(subscriber) * 31 + method.hashCode();
		}
	}
}
