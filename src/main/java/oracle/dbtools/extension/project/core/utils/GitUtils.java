/*
 * Wraps JGit for a tooling extension: creating, cloning and opening repositories, finding the
 * checked-out branch and a remote branch on the same commit, diffing source files against a
 * commit, and listing a commit's files. In diffBranches, prepareTreeParser resolves a full ref
 * name to its commit's tree, the working tree on disk is compared against it, and each matching
 * changed file becomes a DbDiffObject grouped by change type. diffBranches and listBranch read the
 * debug flag from ProjectConfig's current context and write through ProjectConfig.ctx, so that
 * context must be set before either is called.
 */
package oracle.dbtools.extension.project.core.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.objectclasses.DbDiffObject;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.extension.project.core.exceptions.GitRefException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.AndTreeFilter;
import org.eclipse.jgit.treewalk.filter.OrTreeFilter;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class GitUtils {

	/**
	 * Map key under which diffBranches counts entries whose DbDiffObject could not be built; it
	 * shares the map with change type names such as ADD and MODIFY, so it must differ from them.
	 */
	public static String ERROR_TYPE = "ERROR";
	
	/**
	 * Initiate a new Git Repo at the specified location
	 * 
	 * @param repoPath
	 * @return
	 * @throws GitAPIException
	 */
	public static Git initRepo(File repoPath) throws GitAPIException {
		// The returned Git holds an open repository, so the caller is responsible for closing it.
		return Git.init().setDirectory(repoPath).call();
	}

	/**
	 * Clone an existing Git Repo to the specified location
	 * 
	 * @param uri      - URI in github format <path>/<name>.git
	 * @param repoPath
	 * @return Git repository
	 * @throws GitAPIException
	 */
	public static Git cloneRepo(String uri, File repoPath) throws GitAPIException {
		// The clone runs synchronously, and the caller owns and closes the returned Git.
		return Git.cloneRepository().setURI(uri).setDirectory(repoPath).call();
	}

	/**
	 * Finds the git repo in the specified path or its parent path The params is
	 * truncated to the closest parent
	 * 
	 * @param path
	 * @return
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public static Git findGitRepo(File path) throws InterruptedException, IOException {
		FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
		// findGitDir searches path and then its parents for a repository, and it is called once,
		// so every read in the loop below sees the same result.
		repositoryBuilder.findGitDir(path);
		File dir = null;
		int count = 0;
		// When a directory was found, the first read returns it after one 200 ms sleep; otherwise
		// five reads run and null is returned after about one second.
		while (dir == null && count < 5) {
			dir = repositoryBuilder.getGitDir();
			Thread.sleep(200);
			count++;
		}
		if (dir != null)
			return openRepo(dir);

		return null;
	}

	public static Git openRepo(File repoDir) throws IOException {
		// setMustExist(true) makes build throw an IOException when repoDir is not an existing
		// repository; repoDir is the .git directory itself.
		Repository repo = new FileRepositoryBuilder().setMustExist(true).setGitDir(repoDir).build();
		return new Git(repo);
	}

	/**
	 * Returns the current branch name
	 * 
	 * @param git
	 * @return
	 * @throws GitAPIException
	 * @throws IOException
	 */
	public static String getCurrentBranchName(Git git) throws GitAPIException, IOException {
		// The branch list is fetched twice. The result is a full name such as refs/heads/main, or
		// null when HEAD matches no listed branch, as with a detached HEAD.
		return findCurrentBranch(git).isPresent() ? findCurrentBranch(git).get().getName() : null;
	}

	public static Optional<Ref> findCurrentBranch(Git git) throws IOException, GitAPIException {

		// Gives the full ref name such as refs/heads/main, or a commit id when HEAD is detached,
		// which then matches no branch below.
		String currentBranch = git.getRepository().getFullBranch();

		// ALL covers local and remote-tracking branches, and the first ref whose full name equals
		// HEAD's is returned.
		return git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call().stream()
				.filter(e -> e.getName().equals(currentBranch)).findFirst();
	}

	public static Optional<Ref> findRemoteBranch(Git git, Ref branch) throws GitAPIException {

		// Matches by commit id, not by name: the first remote-tracking branch pointing at the same
		// commit as branch is returned, and the result is empty when none does.
		return git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call().stream()
				.filter(e -> e.getObjectId().getName().equals(branch.getObjectId().getName())).findFirst();
	}

	/**
	 * Diffs the working tree of the repository against the given reference
	 * 
	 * @param repo
	 *            - git repository
	 * @param master
	 *            - reference to diff against
	 * @return HashMap<String, LinkedList<DbDiffObject>> listing of differences
	 * @throws ChangelogGenerationException 
	 */
	public static HashMap<String, LinkedList<DbDiffObject>> diffBranches(Repository repo, String master, String branch) throws ChangelogGenerationException {
		// Unboxing throws NullPointerException if the debug property is unset.
		boolean DEBUG = (boolean) ProjectConfig.getCurrentContext().getProperty(ProjectConfig.PROJECT_DEBUG_PROPERTY);
		((Boolean) ProjectConfig.getCurrentContext().getProperty(ProjectConfig.PROJECT_VERBOSE_PROPERTY)).booleanValue();
		HashMap<String, LinkedList<DbDiffObject>> diffs = new HashMap<>();

		if (DEBUG)
			ProjectConfig.ctx.writeln("Diffing Branches");

		try {
			Git git = new Git(repo);
			// master must be a full ref name, because prepareTreeParser uses exactRef. The new
			// side is the working tree on disk, so uncommitted edits count as changes.
			AbstractTreeIterator oldTreeParser = prepareTreeParser(repo, master);
			AbstractTreeIterator newTreeIter = new FileTreeIterator(git.getRepository());
			TreeFilter sqlFilter = PathSuffixFilter.create(".sql");
			TreeFilter plsFilter = PathSuffixFilter.create(".pls");
			TreeFilter pkbFilter = PathSuffixFilter.create(".pkb");
			TreeFilter pksFilter = PathSuffixFilter.create(".pks");
			TreeFilter trgFilter = PathSuffixFilter.create(".trg");
			TreeFilter[] filterList = { sqlFilter, plsFilter, pkbFilter, pksFilter, trgFilter };
			// A path passes when it ends with any of the five suffixes; the check is
			// case-sensitive, so EMP.SQL does not pass.
			TreeFilter orFilter = OrTreeFilter.create(filterList);
			TreeFilter srcFilter = PathFilter.create("src");

			// Both filters must match, so src/db/emp.pks is diffed while db/emp.sql and
			// src/readme.md are not.
			List<DiffEntry> entries = git.diff().setOldTree(oldTreeParser).setNewTree(newTreeIter)
					.setPathFilter(AndTreeFilter.create(srcFilter, orFilter)).call();
			for (DiffEntry entry : entries) {
				String branchFileContent = null;
				String masterFileContent = null;
				
				if (DEBUG)
					ProjectConfig.ctx.writeln("result: diff " + entry);

				// For ADD the old path, and for DELETE the new path, is the placeholder /dev/null,
				// so neither side is null here.
				if (entry.getNewPath().contains("apex_app") || entry.getOldPath().contains("apex_app"))
					// Skip APEX changes
					continue;

				// The bucket is created before any content is read, so a type whose only entry
				// fails still appears with an empty list.
				if (!diffs.containsKey(entry.getChangeType().toString())) {
					diffs.put(entry.getChangeType().toString(), new LinkedList<DbDiffObject>());
				}

				if ("DELETE".equalsIgnoreCase(entry.getChangeType().toString())
						|| "MODIFY".equalsIgnoreCase(entry.getChangeType().toString())) {
					// The old blob is read from the object database by its id. Change types other
					// than ADD, MODIFY and DELETE get null for both contents.
					ObjectLoader loader = repo.open(entry.getOldId().toObjectId());
					try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
						loader.copyTo(baos);
						// The bytes are decoded as UTF-8.
						masterFileContent = baos.toString(StandardCharsets.UTF_8);
					}
				}
				// For MODIFY and ADD the new content is the working tree's file, which need not be
				// in the object store yet.
				if ("ADD".equalsIgnoreCase(entry.getChangeType().toString())
						|| "MODIFY".equalsIgnoreCase(entry.getChangeType().toString())) {
					// readString decodes UTF-8 and throws an IOException on malformed bytes, which
					// ends the whole diff through the outer catch.
					branchFileContent = Files.readString(repo.getWorkTree().toPath().resolve(entry.getNewPath()));
				}

				try {
					diffs.get(entry.getChangeType().toString()).add(new DbDiffObject(entry, branchFileContent, masterFileContent));
				} catch (ChangelogGenerationException e) {
					if (!diffs.containsKey(ERROR_TYPE)) {
						diffs.put(ERROR_TYPE, new LinkedList<DbDiffObject>());
					}
					// The failing entry has no object, since its constructor threw, so it is
					// counted as null.
					diffs.get(ERROR_TYPE).add(null);
				}
			}

			if (DEBUG)
				ProjectConfig.ctx.writeln("Completed Diffing");

			return diffs;

		} catch (IOException | GitAPIException io) {
			// Any IO or Git failure discards the partial map and surfaces as a
			// ChangelogGenerationException.
			throw new ChangelogGenerationException(io.getMessage(), io);
		}
	}

	private static AbstractTreeIterator prepareTreeParser(Repository repo, String ref) throws IOException, GitAPIException {
		// exactRef needs the full name: refs/heads/main resolves, while main gives null and the
		// GitRefException below.
		Ref head = repo.exactRef(ref);

		if (null == head) {
			throw new GitRefException(StageMessages.getString("NULL_GIT_REF"));
		}

		try (RevWalk walk = new RevWalk(repo)) {
			RevCommit commit = walk.parseCommit(head.getObjectId());
			RevTree tree = walk.parseTree(commit.getTree().getId());
			CanonicalTreeParser treeParser = new CanonicalTreeParser();
			try (ObjectReader reader = repo.newObjectReader()) {
				// reset loads the root tree of the commit into the parser that the diff reads
				// from.
				treeParser.reset(reader, tree.getId());
			}
			walk.dispose();
			return treeParser;
		}
	}

	/**
	 * repoPath must point at the .git directory itself, because it is passed to setGitDir. The
	 * result is null on any IO failure, on a missing path and on an unknown branch.
	 */
	public static LinkedList<String> listBranch(String repoPath, String branch) {
		boolean DEBUG = (boolean) ProjectConfig.getCurrentContext().getProperty(ProjectConfig.PROJECT_DEBUG_PROPERTY);
		Path path = Paths.get(repoPath);

		// A missing path is reported and returns null before any repository is opened.
		if (!path.toFile().exists()) {
			ProjectConfig.ctx.writeln("No Git repository could be found.");
			return null;
		}

		if (DEBUG)
			ProjectConfig.ctx.writeln("debug: repoPath: " + repoPath);

		try (Repository repo = new FileRepositoryBuilder().setMustExist(true).setGitDir(path.toFile()).build();
				RevWalk walk = new RevWalk(repo); TreeWalk treeWalk = new TreeWalk(repo)) {
			LinkedList<String> ret = new LinkedList<String>();
			// An unknown branch, or one not given as a full ref name, leaves head null.
			Ref head = repo.exactRef(branch);

			if (DEBUG)
				ProjectConfig.ctx.writeln("debug: head: " + head);

			if (head == null) {
				ProjectConfig.ctx.writeln(StageMessages.getString("NULL_GIT_REF"));
				return null;
			}
			// Resolving the commit can throw the object exceptions caught below.
			RevCommit commit = walk.parseCommit(head.getObjectId());
			RevTree tree = commit.getTree();

			treeWalk.addTree(tree);
			// Subtrees are entered by hand, which lists the same files as a recursive walk while
			// letting debug output show each directory. For a tree holding only src/a.sql, debug
			// prints src and the result is the single entry "  src/a.sql".
			treeWalk.setRecursive(false);

			while (treeWalk.next()) {
				if (treeWalk.isSubtree()) {
					if (DEBUG)
						ProjectConfig.ctx.writeln("debug: " + treeWalk.getPathString());

					treeWalk.enterSubtree();
				} else {
					if (DEBUG)
						ProjectConfig.ctx.writeln("debug:   " + treeWalk.getPathString());
					// Each file is added with a two-space indent before its full path.
					ret.add("  " + treeWalk.getPathString());
				}
			}

			return ret;

		} catch (CorruptObjectException e) {
			ProjectConfig.ctx.writeln("CorruptObjectException excountered exiting.");
			return null;
		} catch (IncorrectObjectTypeException e) {
			ProjectConfig.ctx.writeln("IncorrectObjectTypeException excountered exiting.");
			return null;
		} catch (MissingObjectException e) {
			ProjectConfig.ctx.writeln("MissingObjectException excountered exiting.");
			return null;
		} catch (IOException e) {
			ProjectConfig.ctx.writeln("IOException excountered exiting.");
			return null;
		}
	}

	public static Status getRepoStatus(Git git) throws GitAPIException {
		// The status call scans the working tree and index; each set below goes to standard
		// output, not to ProjectConfig.ctx, printed as for example "Added: [src/a.sql]".
		Status status = git.status().call();
		System.out.println("Added: " + status.getAdded());
		System.out.println("Changed: " + status.getChanged());
		System.out.println("Conflicting: " + status.getConflicting());
		System.out.println("ConflictingStageState: " + status.getConflictingStageState());
		System.out.println("IgnoredNotInIndex: " + status.getIgnoredNotInIndex());
		System.out.println("Missing: " + status.getMissing());
		System.out.println("Modified: " + status.getModified());
		System.out.println("Removed: " + status.getRemoved());
		System.out.println("Untracked: " + status.getUntracked());
		System.out.println("UntrackedFolders: " + status.getUntrackedFolders());

		return status;
	}
}
