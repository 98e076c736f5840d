package de.dravavik.accessmodifiermodifier.core;

import de.dravavik.accessmodifiermodifier.core.util.SearchHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public abstract class ProjectRefactorer {

	/** List of all types of this project, which are already refactored, and are not refactored again*/
	protected HashSet<IType> typesAlreadyRefactored = new HashSet<IType>();
	/**
	 * When true, source roots of other projects on the classpath are refactored as well, not only
	 * this project's own.
	 */
	protected boolean requiredProjectNames = false;
	
	/**
	 * Opens the refactoring dialog and, if confirmed, runs the refactoring with a progress bar
	 * @param project to be refactored
	 * @throws Exception 
	 */
	public void refactorProjectWithDialog(final IJavaProject project) throws Exception {

		Dialog dialog = getDialog();
		
		
		int ret = dialog.open();

		// Cancelling or closing the dialog leaves the project untouched.
		if(ret != Window.OK){
			return;
		}

		processInRunnableWithProgress(project);
	}

	/**
	 * Returns the specific dialog for the Lock or Unlock operation respectively
	 * @return
	 */
	protected abstract Dialog getDialog();

	/**
	 * Executes the given locking or unlocking
	 * @param project to be refactored
	 * @throws InvocationTargetException
	 * @throws InterruptedException
	 */
	protected void processInRunnableWithProgress(IJavaProject project)
			throws InvocationTargetException, InterruptedException 
	{
		final IJavaProject finalProject = project;

		IRunnableWithProgress op = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Refactoring begins", 100);
				// 20 of the 100 units are reported before any work starts.
				monitor.worked(20);
				
				try{
					refactorProject(finalProject, monitor);
					monitor.worked(100);
					monitor.done();
				} catch(CoreException coreException){
					monitor.done();
					coreException.printStackTrace();
					showErrorDialog();
				} catch(Exception exception){
					monitor.done();
					exception.printStackTrace();
					showErrorDialog();
				} catch(Error error){
					monitor.done();
					error.printStackTrace();
					showErrorDialog();
					throw error;
				}
			}
		};
		Shell shell = Display.getCurrent().getActiveShell();
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
		// fork is false, so the runnable runs on the UI thread, which the dialogs opened inside it
		// rely on. The second argument makes the operation cancellable.
		dialog.run(false, true, op);
	}

	protected void refactorProject(IJavaProject project, IProgressMonitor monitor) throws Exception{
		IPackageFragmentRoot[] root = project.getAllPackageFragmentRoots();
		for(IPackageFragmentRoot packageRoot : root){
			if(!packageRoot.isArchive() && (project.equals(packageRoot.getJavaProject()) || requiredProjectNames == true)){
				// binary can't be changed and are also not refactored
				// in source of same Project or in source referenced packages
				for(IJavaElement element : packageRoot.getChildren()){
					if(element instanceof IPackageFragment){
						IPackageFragment fragment = (IPackageFragment) element;
						ICompilationUnit[] units = fragment.getCompilationUnits();
						for(ICompilationUnit unit : units){
							refactorTypes(unit.getTypes(), monitor);
						}
					}
				}
			}
		}
	}

	protected void refactorTypes(IType[] types, IProgressMonitor monitor) throws Exception {
		for(IType type : types){
			// Types handled as part of an earlier hierarchy are skipped, so each hierarchy is
			// refactored once per run.
			if(!typesAlreadyRefactored.contains(type)){
				ClassRefactorer classLock = getClassRefactorer();
				
				// The first entry is taken as the hierarchy root. A type without supertypes is its
				// own root.
				IType[] supertypes = SearchHelper.getSuperTypesInDescendingOrder(type, false);
				IType supertype; // root of the class hierarchy
				if(supertypes.length > 0){
					supertype = supertypes[0];
				} else{
					supertype = type;
				}
				
				// Every type touched in the hierarchy is recorded, so later compilation units that
				// declare them skip them.
				List<IType> lockedTypes = classLock.refactorClassHierarchy(supertype, true, true, monitor);
				typesAlreadyRefactored.addAll(lockedTypes);
			}
		}
	}

	protected abstract ClassRefactorer getClassRefactorer();

	private void showErrorDialog(){
		// A separate shell is created for the error message and disposed once the modal dialog
		// closes.
		Shell shell = new Shell();
		MessageDialog.openError(shell, "Refactoring Error", "An unexpected error occurred. Refactoring aborted.");
		shell.dispose();
	}
}
