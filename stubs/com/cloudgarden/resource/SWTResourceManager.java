/*
 * STAND-IN: a small replacement for the runtime class com.cloudgarden.resource.SWTResourceManager
 * of the CloudGarden (Jigloo) GUI builder, which no package registry serves. It holds only the
 * members that LockComposite and UnlockComposite call: it creates fonts and cursors on the current
 * display, hands out the same one again for the same arguments, and disposes them all when the
 * last widget that registered as their user is disposed.
 */
package com.cloudgarden.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

public class SWTResourceManager {

	private static final Map<String, Resource> resources = new HashMap<String, Resource>();

	private static final List<Widget> users = new ArrayList<Widget>();

	private static final DisposeListener disposeListener = event -> {
		users.remove(event.widget);
		if (users.isEmpty()) {
			dispose();
		}
	};

	/**
	 * Registers a widget that uses the resources; when the last registered widget is disposed, all
	 * resources are disposed.
	 */
	public static void registerResourceUser(Widget widget) {
		if (!users.contains(widget)) {
			users.add(widget);
			widget.addDisposeListener(disposeListener);
		}
	}

	/**
	 * Strikeout and underline are part of the key only: an SWT font carries neither on every platform.
	 */
	public static Font getFont(String name, int size, int style, boolean strikeout, boolean underline) {
		String key = "FONT|" + name + "|" + size + "|" + style + "|" + strikeout + "|" + underline;
		Resource font = resources.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(Display.getCurrent(), name, size, style);
			resources.put(key, font);
		}
		return (Font) font;
	}

	public static Cursor getCursor(int type) {
		String key = "CURSOR|" + type;
		Resource cursor = resources.get(key);
		if (cursor == null || cursor.isDisposed()) {
			cursor = new Cursor(Display.getCurrent(), type);
			resources.put(key, cursor);
		}
		return (Cursor) cursor;
	}

	private static void dispose() {
		for (Resource resource : resources.values()) {
			resource.dispose();
		}
		resources.clear();
	}
}
