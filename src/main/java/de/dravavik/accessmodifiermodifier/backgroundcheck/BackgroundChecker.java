/*
 * Runs the lockable-method check in the background for the Java unit shown in the active editor.
 * It listens to workbench part activation and plug-in preference changes, and resolves the active
 * editor, descending through multi editors, to a working copy. It then schedules a CheckerJob,
 * cancelling the previous one first. A ResourceListener on workspace POST_CHANGE events reruns the
 * check when the active unit's file content changes. The preference background.marker.activate
 * gates everything: turning it off cancels the job, removes this plug-in's markers in the whole
 * workspace and unregisters the listeners.
 */
package de.dravavik.accessmodifiermodifier.backgroundcheck;

import de.dravavik.accessmodifiermodifier.Activator;
import de.dravavik.accessmodifiermodifier.core.ClassLockMarker;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences.IPropertyChangeListener;
import org.eclipse.core.runtime.Preferences.PropertyChangeEvent;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.ui.IWorkingCopyManager;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.MultiEditor;

@SuppressWarnings("restriction")
public class BackgroundChecker implements IPartListener, IPropertyChangeListener {

	@SuppressWarnings("deprecation")
	static class CheckerJob extends Job {

		private ICompilationUnit unit;
		private ClassLockMarker classLockMarker;

		CheckerJob(String name, ICompilationUnit unit) {
			super(name);
			this.unit = unit;
		}

		private Display display;
		{ display = Display.getCurrent(); }
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {

			monitor.beginTask("check lockable methods ...", 100);
			
			monitor.worked(20);

			try {
				this.classLockMarker = new ClassLockMarker();
				classLockMarker.markLockableMethodsBackgroundCheck(this.unit, monitor);
			} catch (Exception e) {
				e.printStackTrace();
				e.toString();
			}
			
			monitor.worked(50);

			monitor.done();

			return new Status(Status.OK, "com", Status.OK, "OK", null);
		}

		@SuppressWarnings("deprecation")
		public void cancelChecking() {
			// classLockMarker stays null until run has started, so a job cancelled before running
			// only receives Job.cancel().
			if (this.classLockMarker != null) {
				this.classLockMarker.cancelChecking();
			}
			cancel();
		}
	}

	public IEditorPart activeEditor;
	/**
	 * ResourceListener reads activeUnit to decide whether a changed file is the one being checked.
	 */
	public ICompilationUnit activeUnit;
	private CheckerJob checkerJob;

	/**
	 * Built with this checker so its change events can reach activeUnit, hasActiveJob and
	 * runInJob.
	 */
	ResourceListener resourceListener = new ResourceListener(this);

	public void addPrefListener() {
		Activator.getDefault().getPluginPreferences().addPropertyChangeListener(this);
	}

	public void removePrefListener() {
		Activator.getDefault().getPluginPreferences().removePropertyChangeListener(this);
	}

	public void activateBackgroundChecking() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IPartService service = window.getPartService();
		service.addPartListener(this);
		// Checks the current editor at once instead of waiting for the next part activation.
		checkMarkableMethods();

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// Only POST_CHANGE events are requested, matching the type filter in
		// ResourceListener.resourceChanged.
		workspace.addResourceChangeListener(resourceListener, IResourceChangeEvent.POST_CHANGE);
	}

	public void deactivateBackgroundChecking() {
		cancelActiveJob(); // a running check would mark again after the markers are removed
		UnitMarker.removeMarkersInWorkspace();

		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IPartService service = window.getPartService();
		service.removePartListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
	}

	private void checkMarkableMethods() {
		if (!isActivated()) {
			return;
		}
		try {
			if (this.activeEditor == null) {
				this.activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
			}
			IEditorPart activePart = this.activeEditor;

			// descend to the editor actually shown inside nested multi editors
			while (activePart instanceof MultiEditor) {
				activePart = ((MultiEditor) activePart).getActiveEditor();
			}
			if (activePart == null) {
				return;
			}

			IWorkingCopyManager manager = JavaUI.getWorkingCopyManager();

			IEditorInput editorInput = activePart.getEditorInput();
			// A null working copy, meaning the input has no Java unit, starts no job below.
			manager.connect(editorInput);
			ICompilationUnit unit = manager.getWorkingCopy(editorInput);
			manager.disconnect(editorInput); // the editor keeps its working copy; one left connected goes stale when the plug-in writes the file

			// activeUnit is updated even to null, so resource changes are ignored while no Java
			// unit is shown.
			this.activeUnit = unit;
			if (unit != null) {
				runInJob(unit);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	public void runInJob(final ICompilationUnit unit) {
		// The previous job is cancelled before the activation test, so a call made while checking
		// is off still stops it.
		cancelActiveJob();
		if (!isActivated()) {
			return;
		}
		this.checkerJob = new CheckerJob("AMM Marking Job", unit);
		// Each job gets a fresh progress group of 50 units. setUser(false) keeps it a background
		// system job, and LONG priority lets shorter jobs run first.
		IProgressMonitor pm = Job.getJobManager().createProgressGroup();
		this.checkerJob.setProgressGroup(pm, 50);
		this.checkerJob.setUser(false);
		this.checkerJob.setPriority(Job.LONG);
		this.checkerJob.schedule();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The master switch turns the whole feature on or off; any other background.marker setting
		// reruns the check on the active editor while checking is on.
		if (event.getProperty().equals("background.marker.activate")) {
			if (Activator.getDefault().getPluginPreferences().getBoolean("background.marker.activate")) {
				activateBackgroundChecking();
			} else {
				deactivateBackgroundChecking();
			}
		} else if (event.getProperty().startsWith("background.marker")) {
			if (isActivated()) {
				checkMarkableMethods();
			}
		}
	}

	@Override
	public void partActivated(IWorkbenchPart part) {
		if (part instanceof IEditorPart) {
			IEditorPart currentEditor = (IEditorPart) part;
			// Only a different editor triggers a check; reactivating the same editor or activating
			// a view does nothing.
			if (this.activeEditor == null || !this.activeEditor.equals(currentEditor)) {
				this.activeEditor = currentEditor;
				checkMarkableMethods();
			}
		}
	}

	public void cancelActiveJob() {
		if (this.checkerJob != null) {
			this.checkerJob.cancelChecking();
		}
	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {

	}

	@Override
	public void partClosed(IWorkbenchPart part) {
		if (part == this.activeEditor) { // only the check of the closed editor is stopped
			cancelActiveJob();
		}
	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {

	}

	@Override
	public void partOpened(IWorkbenchPart part) {

	}

	public boolean isActivated() {
		return Activator.getDefault().getPluginPreferences().getBoolean("background.marker.activate");
	}

	public boolean hasActiveJob() {
		if (this.checkerJob == null) {
			return false;
		}
		int state = this.checkerJob.getState();
		// RUNNING, SLEEPING and WAITING count as active; NONE, meaning finished or never
		// scheduled, does not.
		if (state == Job.RUNNING || state == Job.SLEEPING || state == Job.WAITING) {
			return true;
		}
		return false;
	}
}
