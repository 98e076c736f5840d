/*
 * Reruns the background check when the file behind the checker's active unit has its content
 * changed. It walks the resource delta, passing over entries without a content change. It then
 * schedules a job through the shared BackgroundChecker unless one is already pending or running.
 */
package de.dravavik.accessmodifiermodifier.backgroundcheck;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.ICompilationUnit;

public class ResourceListener implements IResourceChangeListener {

	BackgroundChecker backgroundChecker;
	
	public ResourceListener(BackgroundChecker backgroundChecker){
		this.backgroundChecker = backgroundChecker;
	}
	public ResourceListener(){
	}
	
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		if (event.getType() != IResourceChangeEvent.POST_CHANGE) {
			return;
		}
		
		try {
			event.getDelta().accept(new IResourceDeltaVisitor() {
				@Override
				public boolean visit(IResourceDelta delta) throws CoreException {
					IResource res = delta.getResource();
					if(delta.getKind() == IResourceDelta.CHANGED){
						int flags = delta.getFlags();
						// Marker updates made by the check itself arrive without the CONTENT flag,
						// so they do not start another check; the visit descends into such entries
						// instead.
						if ((flags & IResourceDelta.CONTENT) == 0) {
							//no content change
							return true;
						}
						
						ICompilationUnit activeUnit = getUnitShownInActiveEditorPart();
						if (activeUnit != null) {
							IResource activeResource = activeUnit.getResource();
							if (activeResource != null && res.equals(activeResource)) {
								doBackgroundChecking();
							}
						}
						// Returning false stops the visit below a content-changed entry, whether
						// or not it matched.
						return false;
					}
					return true;
				}
			});
		} catch (CoreException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private ICompilationUnit getUnitShownInActiveEditorPart() {
		return backgroundChecker.activeUnit;
	}

	private void doBackgroundChecking(){
		// While a job is pending or running, the change is dropped rather than restarting the
		// check.
		if(backgroundChecker.hasActiveJob()){
			return;
		}
		backgroundChecker.runInJob(backgroundChecker.activeUnit);
	}


}
