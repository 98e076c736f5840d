package de.dravavik.accessmodifiermodifier.gui.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * What the command handlers share: the selected Java element.
 */
class HandlerHelper {

	/**
	 * @return the first selected element as Java element (a project adapts to its Java project), or null
	 */
	static IJavaElement getSelectedElement(ExecutionEvent event) {
		return Adapters.adapt(HandlerUtil.getCurrentStructuredSelection(event).getFirstElement(), IJavaElement.class);
	}
}
