package oracle.dbtools.extension.project.commands.stage.objectclasses;

import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * One changed database source file of a branch diff, with its new and old content.
 */
public class DbDiffObject {
	final DiffEntry entry;
	final String newContent;
	final String oldContent;

	/**
	 * Either content may be null on its own. If both are null, the constructor throws, naming the
	 * change type and new path.
	 */
	public DbDiffObject(DiffEntry entry, String newContent, String oldContent) throws ChangelogGenerationException {
		if (newContent == null && oldContent == null) {
			throw new ChangelogGenerationException("No content for " + entry.getChangeType() + " " + entry.getNewPath());
		}
		this.entry = entry;
		this.newContent = newContent;
		this.oldContent = oldContent;
	}
}
