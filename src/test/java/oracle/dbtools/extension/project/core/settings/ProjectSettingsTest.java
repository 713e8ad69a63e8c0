/*
 * Checks how settings resolve: a value in the project's config file wins over the default tree, a
 * boolean may be given as the string "true", lists come from either source, and reading a list
 * from a boolean setting or from outside a project throws. It also checks the sub-map below a
 * prefix, nodes and the pub flag of the default tree, and the snake-case helper.
 */
package oracle.dbtools.extension.project.core.settings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Path;

import oracle.dbtools.extension.project.ProjectFixture;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectNotIdentifiedException;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProjectSettingsTest {
	@TempDir
	Path dir;
	ProjectFixture project;

	@BeforeEach
	void setUp() throws Exception {
		project = new ProjectFixture(dir);
		// Settings read the project through this context, so it must point at the fixture before
		// any lookup.
		ProjectConfig.setScriptRunnerContext(project.ctx);
	}

	@Test
	void theProjectsValueWinsOverTheDefault() {
		assertThat(ProjectSettings.getSettingAsBoolean("stage.isolation")).isFalse();
		assertThat(ProjectSettings.getSettingAsString("sqlcl.connectionName")).isNull();
		project.write(".dbtools/project.config.json", "{\"stage.isolation\": \"true\", \"sqlcl.connectionName\": \"dev\"}");
		assertThat(ProjectSettings.getSettingAsBoolean("stage.isolation")).isTrue();
		assertThat(ProjectSettings.getSettingAsString("sqlcl.connectionName")).isEqualTo("dev");
		// The user map holds only what the config file sets, none of the defaults.
		assertThat(ProjectSettings.getUserConfigMap()).containsOnlyKeys("stage.isolation", "sqlcl.connectionName");
	}

	@Test
	void listsComeFromTheProjectOrTheDefault() throws Exception {
		assertThat(ProjectSettings.getSettingAsList("stage.changeLogSortOrder")).startsWith("USERS", "SEQUENCES", "TABLES");
		project.write(".dbtools/project.config.json", "{\"schemas\": [\"hr\", \"scott\"]}");
		assertThat(ProjectSettings.getSettingAsList("schemas")).containsExactly("hr", "scott");
		// stage.isolation is a boolean, so reading it as a list throws.
		assertThatThrownBy(() -> ProjectSettings.getSettingAsList("stage.isolation")).isInstanceOf(ProjectSettingsException.class);
		project.ctx.setWorkingDirectory(dir.getParent().toString());
		assertThatThrownBy(() -> ProjectSettings.getSettingAsList("schemas")).isInstanceOf(ProjectNotIdentifiedException.class);
	}

	@Test
	void subMapHoldsEverySettingBelowThePrefix() {
		project.write(".dbtools/project.config.json", "{\"export.setTransform.emitSchema\": false}");
		// The sub-map mixes the file's false for emitSchema with the default true for
		// sqlterminator, two entries in all.
		assertThat(ProjectSettings.getConfigSubMap("export.setTransform"))
				.containsEntry("export.setTransform.emitSchema", false).containsEntry("export.setTransform.sqlterminator", true).hasSize(2);
		assertThat(ProjectSettings.getSettingsNode("export.apex").children).extracting(setting -> setting.name)
				.contains("expType", "expSubscriptions");
		// The default node for the setting the non-public verify test warns about carries N as its
		// pub flag.
		assertThat(ProjectSettings.getSystemConfigMap().get("export.apex.expPkgAppMapping").getPub()).isEqualTo("N");
	}

	@Test
	void snakeCaseSeparatesWordsWithUnderscores() {
		// Each upper-case letter becomes an underscore and its lower case, e.g. refConstraints
		// gives ref_constraints; a word with none stays as it is.
		assertThat(ProjectSettings.toSnakeCase("emitSchema")).isEqualTo("emit_schema");
		assertThat(ProjectSettings.toSnakeCase("refConstraints")).isEqualTo("ref_constraints");
		assertThat(ProjectSettings.toSnakeCase("sqlterminator")).isEqualTo("sqlterminator");
	}
}
