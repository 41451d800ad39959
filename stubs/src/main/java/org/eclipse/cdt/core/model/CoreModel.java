/* Stand-in for CDT's CoreModel: the C model over the workspace's open projects and their program files. */
package org.eclipse.cdt.core.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public class CoreModel {
	private static final String PROGRAM_FILE_EXTENSION = "out";

	private static final CoreModel fgDefault = new CoreModel();

	private final ICModel fModel = new ICModel() {
		@Override
		public ICProject[] getCProjects() {
			// Returns every open project, with none of CDT's check for a C or C++ nature.
			return Arrays.stream(root().getProjects()).filter(IProject::isOpen).map(CoreModel::create)
					.toArray(ICProject[]::new);
		}

		@Override
		public ICProject getCProject(String name) {
			return create(root().getProject(name));
		}
	};

	public static CoreModel getDefault() {
		return fgDefault;
	}

	public ICModel getCModel() {
		return fModel;
	}

	/** The working copy of a workspace file, as the editors give it. */
	public IWorkingCopy getWorkingCopy(final IFile file) {
		final ICProject project = create(file.getProject());
		return new IWorkingCopy() {
			@Override
			public IResource getResource() {
				return file;
			}

			@Override
			public ICProject getCProject() {
				return project;
			}
		};
	}

	private static IWorkspaceRoot root() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	private static ICProject create(final IProject project) {
		return new ICProject() {
			@Override
			public IProject getProject() {
				return project;
			}

			@Override
			public IBinaryContainer getBinaryContainer() {
				return () -> {
					final List<IBinary> binaries = new ArrayList<>();
					try {
						project.accept(r -> {
							// Binaries are picked by the out extension alone, unlike CDT, which
							// asks the project's binary parsers.
							if (r.getType() == IResource.FILE && PROGRAM_FILE_EXTENSION.equalsIgnoreCase(r.getFileExtension()))
								binaries.add(() -> r);
							return true;
						});
					} catch (CoreException e) {
						throw new CModelException(e);
					}
					return binaries.toArray(new IBinary[0]);
				};
			}

			@Override
			public String toString() {
				return project.getName();
			}
		};
	}
}
