package com.ixnezo.utils;

import android.content.Context;
import android.view.View;

import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills @ViewInject fields and binds @OnClick methods of an object (an activity or a view holder)
 * from the views under a root view.
 */
public class ViewUtils {

	/**
	 * Walks the holder's own classes (up to the first android.* class): every @ViewInject field gets
	 * root.findViewById(id), every @OnClick(id) method (View) becomes that view's click listener.
	 */
	public static void inject(final Object holder, View root, Context ctx) {
		for (Class<?> c = holder.getClass(); c != null && c != Object.class
				&& !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject != null) {
					field.setAccessible(true);
					try {
						field.set(holder, findViewById(ctx, root, viewInject.value()));
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick != null) {
					method.setAccessible(true);
					findViewById(ctx, root, onClick.value()).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								method.invoke(holder, v);
							} catch (InvocationTargetException e) {
								Throwable cause = e.getCause();
								if (cause instanceof RuntimeException)
									throw (RuntimeException) cause;
								if (cause instanceof Error)
									throw (Error) cause;
								throw new RuntimeException(cause);
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							}
						}
					});
				}
			}
		}
	}

	public static View findViewById(Context ctx, View root, int id) {
		return root.findViewById(id);
	}
}
