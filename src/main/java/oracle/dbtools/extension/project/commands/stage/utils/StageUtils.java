package oracle.dbtools.extension.project.commands.stage.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.StageProcessException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.GitUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.eclipse.jgit.api.Git;

/**
 * Paths and changelogs of a project's next release: dist/releases/next holds release.changelog.xml,
 * the stage folder changes/&lt;current git branch&gt; holds stage.changelog.xml, and the code
 * changelog code/code.changelog.xml sits under the stage folder with stage isolation, else under
 * dist/releases/next.
 */
public class StageUtils {
	private final Path root;
	private final ScriptRunnerContext ctx;
	/**
	 * Null until getStageRoot first succeeds. After that the branch stays fixed for this instance.
	 */
	private Path stageRoot;

	public StageUtils(Path root, ScriptRunnerContext ctx) {
		this.root = root;
		this.ctx = ctx;
	}

	private Path getNextRoot() {
		return root.resolve(ProjectConfig.DIST_FOLDER_NAME).resolve(ProjectConfig.RELEASE_FOLDER_NAME).resolve(ProjectConfig.NEXT_FOLDER_NAME);
	}

	/**
	 * The stage folder of the current git branch, found once per instance since opening the
	 * repository is slow.
	 */
	public Path getStageRoot() throws IOException, InterruptedException, StageProcessException {
		if (stageRoot == null) {
			// The repository is closed on return; only the branch name is kept.
			try (Git git = GitUtils.findGitRepo(root.toFile())) {
				if (git == null) {
					// stageRoot stays null here, so a later call tries again.
					throw new StageProcessException("No git repository holds " + root);
				}
				// A branch name with slashes, such as feature/x, gives nested folders.
				stageRoot = getNextRoot().resolve(ProjectConfig.STAGE_FOLDER_NAME).resolve(git.getRepository().getBranch());
			}
		}
		return stageRoot;
	}

	public Path getDbSrcRoot() {
		return root.resolve(ProjectConfig.SOURCE_FOLDER_NAME).resolve(ProjectConfig.DATABASE_FOLDER_NAME);
	}

	public boolean isStageIsolation() {
		// An unset or null setting counts as false.
		return Boolean.TRUE.equals(ProjectSettings.getSettingAsBoolean("stage.isolation"));
	}

	public Path getStageChangeLog() throws IOException, InterruptedException, StageProcessException {
		return getStageRoot().resolve(ProjectConfig.STAGE_CHANGELOG_NAME);
	}

	/**
	 * The code changelog used without stage isolation.
	 */
	public Path getNextCodeChangeLog() {
		return getNextRoot().resolve(ProjectConfig.NEXT_CODE_FOLDER_NAME).resolve(ProjectConfig.NEXT_CODE_CHANGELOG_NAME);
	}

	public String getStageCLog() throws IOException, InterruptedException, StageProcessException {
		// A missing changelog throws NoSuchFileException rather than giving empty text.
		return Files.readString(getStageChangeLog());
	}

	public String getCodeCLog() throws IOException, InterruptedException, StageProcessException {
		// With stage isolation, each branch's stage folder holds its own code changelog.
		if (isStageIsolation()) {
			return Files.readString(getStageRoot().resolve(ProjectConfig.CODE_FOLDER_NAME).resolve(ProjectConfig.NEXT_CODE_CHANGELOG_NAME));
		}
		return Files.readString(getNextCodeChangeLog());
	}

	/**
	 * Whether a changelog's text names the file itself: no other file name character stands
	 * before or after the name, so "ba.sql" does not name "a.sql" but "hr/tables/a.sql" does.
	 */
	public static boolean namesFile(String changelog, String fileName) {
		// Pattern.quote makes the dot in a.sql literal. The lookarounds reject word characters and
		// . $ # - on either side, but allow /, so hr/tables/a.sql matches.
		return Pattern.compile("(?<![\\w.$#-])" + Pattern.quote(fileName) + "(?![\\w.$#-])").matcher(changelog).find();
	}

	public String getRelCLog() throws IOException {
		return Files.readString(getNextRoot().resolve(ProjectConfig.RELEASE_CHANGELOG_NAME));
	}
}
