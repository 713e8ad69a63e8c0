/*
 * Runs the verify command through the fixture and checks what it prints: which services run with
 * no option, with -group or with -test, the -verbose message report, the list options, the errors
 * for unknown names and options, and each of the six services passing on the fixture and failing
 * for a crafted break. Result lines use the engine's padded group and name columns, so the
 * expectations spell out the exact spacing.
 */
package oracle.dbtools.extension.project.commands.verify;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import oracle.dbtools.extension.project.ProjectFixture;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface.MessageLevel;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface.ServiceMessage;
import oracle.dbtools.extension.project.core.verify.services.project.SqlClVersionService;
import oracle.dbtools.extension.project.core.verify.services.stage.VerifySnapshotService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifyCommandTest {
	@TempDir
	Path dir;
	ProjectFixture project;

	@BeforeEach
	void setUp() throws Exception {
		project = new ProjectFixture(dir);
	}

	@Test
	void runsEveryServiceOfEveryGroup() {
		// The fixture passes all six services, one line each.
		String out = project.run("project verify");
		assertThat(out.lines()).hasSize(6).allMatch(line -> line.endsWith("PASSED"));
		assertThat(out).contains("project    sqlclversion", "settings   verifyNonPublicSettings", "Stage      StageChangeLogComplete",
				"Stage      StageChangelogFilesValid", "Stage      StageInRelease", "snapshot   verifysnapshot");
	}

	@Test
	void runsOneGroupWhateverItsCaseAndReportsItsMessages() {
		// proj and v are short forms; STAGE matches the Stage group whatever its case, and
		// -verbose adds the messages of each service run.
		String out = project.run("proj v -group STAGE -verbose");
		assertThat(out).contains("StageChangeLogComplete       PASSED", "StageChangelogFilesValid     PASSED", "StageInRelease               PASSED")
				.doesNotContain("sqlclversion", "verifysnapshot").contains("INFO: Stage Changelog validation found no issues.");
	}

	@Test
	void runsOneTestAndReportsItsMessagesOnlyWhenVerbose() {
		// Without -verbose only the result line prints; the test name matches whatever its case.
		assertThat(project.run("project verify -test VerifySnapshot")).isEqualTo("snapshot   verifysnapshot               PASSED\n");
		assertThat(project.run("project verify -test verifysnapshot -verbose"))
				.contains("verifysnapshot:\n  INFO: Snapshot validation found no issues.");
	}

	@Test
	void listsGroupsAndTests() {
		// Groups print under a heading and an underline, in first-appearance order; the test list
		// has two leading lines too, so six names make eight lines.
		assertThat(project.run("project verify -list-groups")).isEqualTo("Groups\n------\nproject\nsettings\nStage\nsnapshot\n");
		assertThat(project.run("project verify -list-tests").lines()).hasSize(8).contains("sqlclversion", "verifysnapshot");
		assertThat(project.run("project verify -list-tests -group stage").lines().skip(2))
				.containsExactly("StageChangeLogComplete", "StageChangelogFilesValid", "StageInRelease");
		// When listing groups, -test is ignored with a note.
		assertThat(project.run("project verify -list-groups -test x")).startsWith("The service parameter is ignored with listGroups\n");
	}

	@Test
	void refusesUnknownNamesAndBothListFlags() {
		// The same message serves an unknown test and an unknown group.
		assertThat(project.run("project verify -test nosuch")).isEqualTo("No verify test or group is named nosuch\n");
		assertThat(project.run("project verify -group nosuch")).isEqualTo("No verify test or group is named nosuch\n");
		assertThat(project.run("project verify -list-groups -list-tests")).contains("ERROR: ", "cannot be used together");
		assertThat(project.run("project verify -nosuch")).contains("ERROR: ", "Unknown option: -nosuch");
		assertThat(project.run("project verify -group")).contains("ERROR: ", "needs a value");
		// An unknown subcommand gets the usage, which names both subcommands with their short
		// forms.
		assertThat(project.run("project frobnicate")).contains("verify (v) and export (ex)");
	}

	@Test
	void failsOutsideAProject() {
		project.ctx.setWorkingDirectory(dir.getParent().toString());
		assertThat(project.run("project verify")).contains("ERROR: ", "not inside a project");
	}

	@Test
	void versionTestComparesVersionsPartByPartAndFailsForAnOlderExpectedVersion() {
		// As text, 24.10 would sort before the console's 24.3.0; it passes only because the parts
		// compare as numbers, 10 against 3, while 24.2.9 is older and fails.
		for (String version : new String[] {"24.3", "24.10"}) {
			project.write(".dbtools/project.config.json", "{\"sqlcl.version\": \"" + version + "\"}");
			assertThat(project.run("project verify -test sqlclversion")).contains("sqlclversion                 PASSED");
		}
		project.write(".dbtools/project.config.json", "{\"sqlcl.version\": \"24.2.9\"}");
		assertThat(project.run("project verify -test sqlclversion -verbose"))
				.contains("sqlclversion                 FAILED", "ERROR: The project expects console version 24.2.9 but this console is 24.3.0");
	}

	@Test
	void eachServiceKeepsItsOwnMessagesAndCounts() {
		// Two fresh services get one message each; the first one's list and counts hold only its
		// own message, so messages are not shared between services.
		VerifyServiceInterface version = new SqlClVersionService();
		VerifyServiceInterface snapshot = new VerifySnapshotService();
		version.addMessage(MessageLevel.ERROR, "version failed");
		snapshot.addMessage(MessageLevel.INFO, "snapshot passed");
		assertThat(version.getMessages()).extracting(ServiceMessage::getMessage).containsExactly("version failed");
		assertThat(version.getMessageCounts()).containsOnlyKeys(MessageLevel.ERROR);
	}

	@Test
	void nonPublicSettingsTestFailsForASettingThatIsNotPublic() {
		// export.apex.expPkgAppMapping is marked not public in the defaults and yields a WARN that
		// fails the test, while stage.isolation is not reported.
		project.write(".dbtools/project.config.json", "{\"export.apex.expPkgAppMapping\": true, \"stage.isolation\": false}");
		assertThat(project.run("project verify -test verifyNonPublicSettings -verbose")).contains("FAILED",
				"WARN: The setting export.apex.expPkgAppMapping is not public").doesNotContain("stage.isolation");
	}

	@Test
	void stageTestsFailForAFileThatNoChangelogNamesItself() {
		String stage = project.root.relativize(project.stage).toString();
		project.write(stage + "/hr/tables/dept.sql", "create table dept (id number);\n");
		// The changelog names xdept.sql instead of the dept.sql on disk, so that file is in no
		// changelog and the named one does not exist, failing two stage tests while StageInRelease
		// passes.
		project.write(stage + "/stage.changelog.xml", "<include file=\"hr/tables/emp.sql\"/>\n<include file=\"hr/tables/xdept.sql\"/>\n");
		assertThat(project.run("project verify -group stage -verbose")).contains("StageChangeLogComplete       FAILED",
				"StageChangelogFilesValid     FAILED", "StageInRelease               PASSED",
				"ERROR: File not found in any changelog " + stage + "/hr/tables/dept.sql");
		// An include of just dept.sql is enough for all three stage tests to pass.
		project.write(stage + "/stage.changelog.xml", "<include file=\"hr/tables/emp.sql\"/>\n<include file=\"dept.sql\"/>\n");
		assertThat(project.run("project verify -group stage")).doesNotContain("FAILED");
	}

	@Test
	void stageTestsFindFilesInTheIsolatedCodeChangelog() {
		// With isolation on, a file named in the stage's code/code.changelog.xml counts as
		// included; emptying that changelog makes StageChangeLogComplete fail.
		project.write(".dbtools/project.config.json", "{\"stage.isolation\": true}");
		project.write(project.root.relativize(project.stage) + "/code/code.changelog.xml", "<include file=\"hr/views/v.sql\"/>\n");
		project.write(project.root.relativize(project.stage) + "/hr/views/v.sql", "create view v as select 1 x from dual;\n");
		assertThat(project.run("project verify -group stage")).doesNotContain("FAILED");
		project.write(project.root.relativize(project.stage) + "/code/code.changelog.xml", "<databaseChangeLog/>\n");
		assertThat(project.run("project verify -test StageChangeLogComplete")).contains("FAILED");
	}

	@Test
	void stageInReleaseFailsWithoutTheBranchsStageChangelogOrTheCodeChangelog() {
		// First the release changelog names another branch's stage changelog, then only this
		// branch's one without the code changelog; each case fails with its own error.
		project.write("dist/releases/next/release.changelog.xml",
				"<include file=\"changes/other/stage.changelog.xml\"/>\n<include file=\"code/code.changelog.xml\"/>\n");
		assertThat(project.run("project verify -test StageInRelease -verbose"))
				.contains("FAILED", "ERROR: The stage changelog was not found in the release changelog.");
		project.write("dist/releases/next/release.changelog.xml", "<include file=\"changes/" + project.stage.getFileName() + "/stage.changelog.xml\"/>\n");
		assertThat(project.run("project verify -test StageInRelease -verbose")).contains("FAILED", "was not found in the release chagnelog.");
	}

	@Test
	void stageTestsFailWithoutAGitRepository() throws Exception {
		// Deleting the .git folder the fixture created leaves no repository, and StageInRelease
		// reports that.
		org.apache.commons.io.FileUtils.deleteDirectory(dir.resolve(".git").toFile());
		assertThat(project.run("project verify -test StageInRelease -verbose")).contains("FAILED", "ERROR: No git repository holds");
	}

	@Test
	void snapshotTestFailsForAFileWithoutSnapshotAndSkipsReadableApexFiles() {
		// A file under a readable apex folder without a snapshot is skipped rather than failed;
		// the skip is a HIDDEN message shown only with -debug.
		project.write("src/database/hr/apex_apps/f100/readable/app.sql", "prompt no snapshot\n");
		assertThat(project.run("project verify -test verifysnapshot -verbose")).contains("PASSED").doesNotContain("SKIPPING_FILE");
		assertThat(project.run("project verify -test verifysnapshot -verbose -debug")).contains("HIDDEN: SKIPPING_FILE src/database/hr/apex_apps");
		// Three broken forms of dept.sql follow: no snapshot line, a snapshot without name and
		// schema, and JSON that cannot be parsed, each with its own error code.
		project.write("src/database/hr/tables/dept.sql", "create table dept (id number);\n");
		assertThat(project.run("project verify -test verifysnapshot -verbose"))
				.contains("FAILED", "ERROR: NO_SNAPSHOT src/database/hr/tables/dept.sql");
		project.write("src/database/hr/tables/dept.sql", "-- sqlcl_snapshot {\"hash\":\"ab\"}\n");
		assertThat(project.run("project verify -test verifysnapshot -verbose")).contains("FAILED", "ERROR: NULL_NAME", "ERROR: NULL_SCHEMA");
		project.write("src/database/hr/tables/dept.sql", "-- sqlcl_snapshot {\"hash\":\n");
		assertThat(project.run("project verify -test verifysnapshot -verbose")).contains("FAILED", "ERROR: LOAD_SNAPSHOT_FAILED");
	}
}
