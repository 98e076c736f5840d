/*
 * Plug-in activator that shares its instance through getDefault, which returns null before start
 * and after stop. start calls super.start, records the instance, then sets default preference
 * values. After the workbench starts, the nested Startup class schedules creation of a
 * BackgroundChecker on the UI thread. The checker listens for preference changes and starts
 * checking when its preferences activate it. stop removes that listener before clearing the shared
 * instance.
 */
package de.dravavik.accessmodifiermodifier;

import de.dravavik.accessmodifiermodifier.backgroundcheck.BackgroundChecker;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.ui.IStartup;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Controls the life cycle of the plug-in and holds its preferences.
 */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.dravavik.accessModifierModifier";

	private static Activator plugin;

	private BackgroundChecker backgroundChecker;

	/**
	 * Starts the background checking once the workbench is up (extension org.eclipse.ui.startup).
	 */
	public static class Startup implements IStartup {
		@Override
		public void earlyStartup() {
			// The lambda runs later on the display thread, so the checker is created and
			// registered there rather than on the thread that calls earlyStartup.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> getDefault().startBackgroundChecker());
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set after super.start, so that every later getDefault call, including the one in
		// Startup, sees this instance.
		plugin = this;
		Preferences pref = getPluginPreferences();
		pref.setDefault("author", Configuration.DEFAULT_AUTHOR);
		// The author search pattern, read elsewhere as a regular expression, defaults to the same
		// plain author value.
		pref.setDefault("author.search.AsRegularExpression", Configuration.DEFAULT_AUTHOR);
		pref.setDefault("background.marker.author", Configuration.DEFAULT_AUTHOR);
		// Each listed key defaults to true; a boolean key not listed here falls back to false when
		// read through Preferences.
		for (String key : new String[] { "lock.annotateChanges", "unlock.annotateChanges",
				"lock.considerFromPublicToProtected", "lock.considerFromPublicToDefault",
				"lock.considerFromPublicToPrivate", "lock.considerFromProtectedToDefault",
				"lock.considerFromProtectedToPrivate", "lock.considerFromDefaultToPrivate",
				"background.marker.activate", "background.marker.consider.protected",
				"background.marker.consider.default", "background.marker.consider.private",
				"background.marker.consider.minAccessAnnotation", "background.marker.annotateChanges" }) {
			pref.setDefault(key, true);
		}
		// lock.lockOnlyAfterUnlock and its two sub-options are off by default (false)
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The field stays null when startBackgroundChecker never ran, for example if the workbench
		// never reached earlyStartup.
		if (backgroundChecker != null) {
			backgroundChecker.removePrefListener();
		}
		// Cleared before super.stop, so getDefault returns null from here on.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Registers the background checker for preference changes and activates it if the preferences say so.
	 */
	void startBackgroundChecker() {
		// Each call replaces the field, so stop removes only the listener of the most recent
		// checker.
		backgroundChecker = new BackgroundChecker();
		// The listener is registered even when checking is off now, so a later preference change
		// can still reach this checker.
		backgroundChecker.addPrefListener();
		if (backgroundChecker.isActivated()) {
			backgroundChecker.activateBackgroundChecking();
		}
	}

	public static Activator getDefault() {
		return plugin;
	}
}
