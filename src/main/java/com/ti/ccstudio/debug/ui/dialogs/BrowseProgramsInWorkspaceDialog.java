/*
 * Lets the user pick a program file from the workspace in a tree dialog and returns its absolute
 * file-system path, or null. The viewer filter shows accessible projects (optionally only those
 * matching an ISA) and, inside them, only binaries and the folders that contain them. Binaries are
 * looked up per project through the CDT binary container the first time the filter meets that
 * project's children, and are cached in allProgramFiles. The validator reads the same cache, so a
 * selection is accepted only after the filter has already loaded its project.
 */
package com.ti.ccstudio.debug.ui.dialogs;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * Class for displaying a dialog that allows a user to browse workspace resources
 * for a program file
 *
 */
public class BrowseProgramsInWorkspaceDialog
{
	/**
	 * Maps each project to its binary resources. Entries are added only by addBinaries, and a
	 * project with no entry makes the validator reject any of its selections.
	 */
	HashMap<IProject, ArrayList<IResource>> allProgramFiles = new HashMap<IProject, ArrayList<IResource>>();

	/**
	 * returns true if 'container' is a resource parent of 'resource'
	 */
	private static boolean isParentOf(IContainer container, IResource resource)
	{
		// Walks up the parent chain until it reaches a resource with no parent. For example,
		// container /p/Debug and resource /p/Debug/sub/a.out recurse once, through /p/Debug/sub,
		// before matching.
		IContainer parent = resource.getParent();
		if (parent == null)
		{
			return false;
		}

		if (parent.equals(container))
		{
			return true;
		}

		return isParentOf(container, parent);
	}

	private static boolean hasProgramFiles(IContainer container, ArrayList<IResource> programFiles)
	{
		// True as soon as any program file lies anywhere below the container. An empty list gives
		// false, so folders without binaries are hidden.
		Iterator<IResource> iterator = programFiles.iterator();
		while (iterator.hasNext())
		{
			IResource programFile = iterator.next();
			if (isParentOf(container, programFile))
			{
				return true;
			}
		}
		return false;
	}

	private void addBinaries(IProject project)
	{
		// Only the first call for a project queries CDT; later calls reuse the stored list.
		ArrayList<IResource> allFiles = allProgramFiles.get(project);
		if (allFiles == null)
		{
			allFiles = new ArrayList<IResource>();
			try
			{
				ICProject cproject = CoreModel.getDefault().getCModel().getCProject(project.getName());
		        IBinaryContainer binaryContainer = cproject.getBinaryContainer();
		        IBinary[] theseBinaries = binaryContainer.getBinaries();
		        for (IBinary binary : theseBinaries)
		        {
		        	allFiles.add(binary.getResource());
		        }
			} catch (CModelException e) {
			}
			// The list is stored even when a CModelException cut it short, so a failing project is
			// not queried again and shows only what was collected.
			allProgramFiles.put(project, allFiles);
		}
	}

	/**
	 * Opens the dialog.  If a file is selected, its absolute path is return.
	 * 'isa' can be used to limit the files to the specified isa
	 */
	String open(Shell shell, final String isa)
	{
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(
				shell, new WorkbenchLabelProvider(), new WorkbenchContentProvider());

		dialog.setTitle("Select a program");
		dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());

		// this validator is an attempt to make it so that only files can be selected
		final IStatus okStatus = new Status(IStatus.OK, " ", " ");
		final IStatus errorStatus = new Status(IStatus.ERROR, " ", "Select a program");
		dialog.setValidator(new ISelectionStatusValidator() {

			@Override
			public IStatus validate(Object[] selection)
			{
				// OK is enabled only for exactly one resource that is a cached binary of its own
				// project. Folders, projects, other files and multiple selections all get
				// errorStatus.
				if (selection == null)
				{
					return errorStatus;
				}
				if (selection.length != 1)
				{
					return errorStatus;
				}
				if ( !(selection[0] instanceof IResource))
				{
					return errorStatus;
				}
				IResource resource = (IResource) selection[0];
				IProject project = resource.getProject();
				if (allProgramFiles == null)
				{
					return errorStatus;
				}
				ArrayList<IResource> binaries = allProgramFiles.get(project);
				if (binaries == null)
				{
					return errorStatus;
				}
				if (binaries.contains(resource))
				{
					return okStatus;
				}
				return errorStatus;
			}
		});


		// this viewer filter restricts the view to only contain program files
		ViewerFilter filter = new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element)
			{
				if ( !(element instanceof IResource))
				{
					return false;
				}
				IResource resource = (IResource) element;
				if ( !resource.isAccessible())
				{
					return false;
				}
				// Projects are always kept when accessible, except the named temp project. With an
				// isa given, a project is hidden only when its ISA name is known and differs
				// ignoring case, so a project with an unknown ISA stays visible.
				if (element instanceof IProject)
				{
					IProject project = (IProject) element;

					// HACK:  weird project 'RemoteSystemsTempFiles', sometimes appears?
					if ( project.getName().equals("RemoteSystemsTempFiles")) //$NON-NLS-1$
					{
						return false;
					}

					if (isa != null)
					{
						String projectISAName = null;
						ISAFamily projectISA = ProjectCoreUtils.getISAFamily(project);
						if (projectISA != null)
						{
							projectISAName = projectISA.getNameForDebugger();
						}
						if (projectISAName != null)
						{
							if ( !projectISAName.equalsIgnoreCase(isa))
							{
								return false;
							}
						}

					}

					return true;
				}
				// Any other resource first loads its project's binaries into the cache. A folder
				// is then shown if a binary lies below it, and a file only if it is itself a
				// binary.
				IProject project = resource.getProject();
				addBinaries(project);
				ArrayList<IResource> binaries = allProgramFiles.get(project);
				if (element instanceof IContainer)
				{
					IContainer container = (IContainer) element;
					return hasProgramFiles(container, binaries);
				}

				return binaries.contains(element);
			}
		};
		dialog.addFilter(filter);

		dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));
		if (dialog.open() == Dialog.OK)
		{
			// The validator ensures the result is an IResource. getLocation is null for a resource
			// outside the local file system, and that case returns null just like Cancel.
			IResource resource = (IResource) dialog.getFirstResult();
			IPath location = resource.getLocation();
			if (location != null)
			{
				return location.toOSString();
			}
		}
		return null;
	}

}
