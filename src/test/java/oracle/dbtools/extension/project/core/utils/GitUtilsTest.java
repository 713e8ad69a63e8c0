/*
 * One test uses initRepo to build a git repository in a temporary folder and commits a SQL file
 * and a text file. It then edits the working tree and checks three things: diffBranches groups the
 * changes by kind against the committed branch, an unknown reference is rejected, and listBranch
 * lists the committed paths. ProjectConfig is given a bare context, with debug and verbose off,
 * before any GitUtils call.
 */
package oracle.dbtools.extension.project.core.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ChangelogGenerationException;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GitUtilsTest {
	@TempDir
	Path dir;

	@Test
	void diffsTheWorkingTreeAgainstABranch() throws Exception {
		ScriptRunnerContext ctx = new ScriptRunnerContext();
		ctx.putProperty(ProjectConfig.PROJECT_DEBUG_PROPERTY, false);
		ctx.putProperty(ProjectConfig.PROJECT_VERBOSE_PROPERTY, false);
		ProjectConfig.setScriptRunnerContext(ctx);
		try (Git git = GitUtils.initRepo(dir.toFile())) {
			Files.createDirectories(dir.resolve("src/database/hr/tables"));
			Files.writeString(dir.resolve("src/database/hr/tables/t.sql"), "create table t (id number);\n");
			Files.writeString(dir.resolve("notes.txt"), "notes\n");
			git.add().addFilepattern(".").call();
			// Author and committer are set explicitly, so the commit does not depend on any git
			// identity configured on the machine.
			git.commit().setMessage("first").setAuthor("a", "a@b").setCommitter("a", "a@b").call();
			String branch = GitUtils.getCurrentBranchName(git);
			// getCurrentBranchName returns the full ref name: refs/heads/ followed by the short
			// name the repository reports.
			assertThat(branch).isEqualTo("refs/heads/" + git.getRepository().getBranch());

			Files.writeString(dir.resolve("src/database/hr/tables/t.sql"), "create table t (id number, name varchar2(10));\n");
			Files.writeString(dir.resolve("src/database/hr/tables/u.sql"), "create table u (id number);\n");
			Files.writeString(dir.resolve("notes.txt"), "more notes\n");
			// Three files differ from the branch: t.sql and notes.txt are modified and u.sql is
			// new. MODIFY still holds only one entry, so notes.txt is left out of the diff.
			var diffs = GitUtils.diffBranches(git.getRepository(), branch, null);
			assertThat(diffs).containsOnlyKeys("MODIFY", "ADD");
			assertThat(diffs.get("MODIFY")).hasSize(1);
			assertThat(diffs.get("ADD")).hasSize(1);
			// An unknown reference throws ChangelogGenerationException rather than returning an
			// empty map.
			assertThatThrownBy(() -> GitUtils.diffBranches(git.getRepository(), "nosuch", null))
					.isInstanceOf(ChangelogGenerationException.class).hasMessageContaining("git reference was not found");

			// listBranch takes the path of the .git folder and returns the branch's committed
			// paths, each indented by two spaces. u.sql is absent because it was never committed.
			// A missing repository or branch gives null.
			assertThat(GitUtils.listBranch(dir.resolve(".git").toString(), branch)).containsExactly("  notes.txt", "  src/database/hr/tables/t.sql");
			assertThat(GitUtils.listBranch(dir.resolve("nosuch").toString(), branch)).isNull();
			assertThat(GitUtils.listBranch(dir.resolve(".git").toString(), "nosuch")).isNull();
		}
	}
}
