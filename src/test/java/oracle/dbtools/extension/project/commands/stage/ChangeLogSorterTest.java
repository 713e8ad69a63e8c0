/*
 * Checks that sorting a changelog reorders only the includes between the BEGIN and END comments:
 * _custom entries first, then types in the order of stage.changeLogSortOrder with same-type
 * entries keeping their order, and last any type that list lacks. Unlisted types are named in one
 * printed note, and an include outside the block stays where it was.
 */
package oracle.dbtools.extension.project.commands.stage;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import oracle.dbtools.extension.project.ProjectFixture;
import oracle.dbtools.extension.project.commands.stage.utils.ChangeLogSorter;
import oracle.dbtools.extension.project.core.config.ProjectConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeLogSorterTest {
	@TempDir
	Path dir;

	@Test
	void sortsIncludesByTypeKeepingCustomOnesAndThoseOutsideABlockInPlace() throws Exception {
		ProjectFixture project = new ProjectFixture(dir);
		// The sorter reads the sort order from the project of this context, so it must be set
		// before sorting.
		ProjectConfig.setScriptRunnerContext(project.ctx);
		project.write(".dbtools/project.config.json", "{\"stage.changeLogSortOrder\": [\"VIEWS\", \"TABLES\"]}");
		String log = "<databaseChangeLog>\n<include file=\"x/tables/outside.sql\"/>\n<!--BEGIN-->\n"
				+ "<include file=\"hr/tables/t.sql\"/>\n<include file=\"hr/_custom/a.sql\"/>\n<include file=\"hr/weird/w.sql\"/>\n"
				+ "<include file=\"hr/views/v.sql\"/>\n<include file=\"hr/tables/s.sql\"/>\n<!--END-->\n</databaseChangeLog>\n";
		assertThat(ChangeLogSorter.sortChangelog(log)).isEqualTo("<databaseChangeLog>\n<include file=\"x/tables/outside.sql\"/>\n<!--BEGIN-->\n"
				+ "<include file=\"hr/_custom/a.sql\"/>\n<include file=\"hr/views/v.sql\"/>\n<include file=\"hr/tables/t.sql\"/>\n"
				+ "<include file=\"hr/tables/s.sql\"/>\n<include file=\"hr/weird/w.sql\"/>\n<!--END-->\n</databaseChangeLog>\n");
		assertThat(project.output()).isEqualTo("These types are not in stage.changeLogSortOrder and were added unsorted:\nWEIRD\n");
	}
}
