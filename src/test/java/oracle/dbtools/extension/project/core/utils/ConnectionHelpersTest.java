/*
 * These tests check the connection helpers against one named connection, dev, that setUp writes
 * into a temporary connections folder. getConnection returns the context's current connection, or
 * else connects with the sqlcl.connectionName from the project config. Named connections are
 * listed and offered by completion. runSqlReturnResult either returns the server's output as text
 * or throws DatabaseException. ProjectConfig is handed the fixture's context through a static
 * setter, and the system properties are process-wide, so setUp sets both again before each test.
 */
package oracle.dbtools.extension.project.core.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.extension.project.ProjectFixture;
import oracle.dbtools.extension.project.core.completers.NamedConnectionsCompleter;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.DatabaseException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionHelpersTest {
	@TempDir
	Path dir;
	@TempDir
	Path db;
	@TempDir
	Path connections;
	ProjectFixture project;

	@BeforeEach
	void setUp() throws Exception {
		// ConnectionStorage reads project.connections.dir every time it looks up its folder, so
		// the dev folder written below becomes the named connection dev. These properties are
		// never cleared, so they stay set after the test.
		System.setProperty("project.db.dir", db.toString());
		System.setProperty("project.connections.dir", connections.toString());
		Files.createDirectories(connections.resolve("dev"));
		// The file holds name, url, user and password, the four keys loadConnection reads. The
		// schema check later expects HR for the user hr.
		Files.writeString(connections.resolve("dev/connection.properties"), "name=dev\nurl=jdbc:oracle:thin:@localhost/demo\nuser=hr\npassword=hr\n");
		project = new ProjectFixture(dir);
		ProjectConfig.setScriptRunnerContext(project.ctx);
	}

	@Test
	void getConnectionReturnsTheCurrentOneElseConnectsWithTheStoredName() throws Exception {
		// With no current connection and no configured name, getConnection returns null and prints
		// a hint instead of throwing.
		assertThat(ProjectUtils.getConnection(project.ctx)).isNull();
		assertThat(project.output()).contains("No connection: connect first");

		// Once a name is configured, getConnection connects by that name and stores the result as
		// the context's current connection. That is why the later two-argument call returns the
		// very same object.
		project.write(".dbtools/project.config.json", "{\"sqlcl.connectionName\": \"dev\"}");
		Connection connection = ProjectUtils.getConnection(project.ctx);
		assertThat(connection).isNotNull().isSameAs(project.ctx.getCurrentConnection());
		assertThat(connection.getSchema()).isEqualTo("HR");
		assertThat(NamedConnections.getCurrentConnectionName()).isEqualTo("dev");
		assertThat(ProjectUtils.getConnection(project.ctx, false)).isSameAs(connection);

		// Clearing the current connection forces the name lookup again. An unknown name gives null
		// and a message that names it, not an exception.
		project.ctx.setCurrentConnection(null);
		project.write(".dbtools/project.config.json", "{\"sqlcl.connectionName\": \"nosuch\"}");
		assertThat(ProjectUtils.getConnection(project.ctx, false)).isNull();
		assertThat(project.output()).contains("Could not connect with the project connection nosuch");
	}

	@Test
	void namedConnectionsAreListedAndCompleted() {
		assertThat(NamedConnections.listNamedConnections()).containsKey("dev");
		// Completing an empty prefix must still offer dev among the items' texts.
		assertThat(new NamedConnectionsCompleter().complete("", project.ctx, new HashMap<>())).extracting(CompletionItem::getText).contains("dev");
	}

	@Test
	void runSqlReturnsTheOutputOrTheServersError() throws Exception {
		project.run("project verify -list-groups");
		// The connect command is driven directly with the named connection, so conn is whatever
		// the context holds afterwards.
		new oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectCommand().handleEvent(null, project.ctx, () -> "connect -name dev");
		Connection conn = project.ctx.getCurrentConnection();
		assertThat(QueryUtil.runSqlReturnResult("", conn, false)).isEqualTo("No SQL to execute");
		// In a script of three statements, the two creates add no text to the result and the
		// insert adds one line.
		assertThat(QueryUtil.runSqlReturnResult("create table dept (id number primary key, name varchar2(10));\n"
				+ "create table emp (id number, dept_id number);\ninsert into dept values (1, 'x');", conn, false)).isEqualTo("1 rows affected\n");
		// A query comes back as a line of column names followed by one space-separated line per
		// row.
		assertThat(QueryUtil.runSqlReturnResult("select id, name from dept;", conn, false)).isEqualTo("ID NAME\n1 x\n");
		// A failing create or select is thrown as DatabaseException, with a readable message that
		// ends in a newline.
		assertThatThrownBy(() -> QueryUtil.runSqlReturnResult("create table dept (x number);", conn, false))
				.isInstanceOf(DatabaseException.class).hasMessage("Name is already used by an existing object\n");
		assertThatThrownBy(() -> QueryUtil.runSqlReturnResult("select * from nosuch;", conn, false))
				.isInstanceOf(DatabaseException.class).hasMessage("The specified table or view did not exist\n");
		assertThatThrownBy(() -> QueryUtil.runSqlReturnResult("selec 1 from dual;", conn, false))
				.isInstanceOf(DatabaseException.class).hasMessageContaining("Syntax error");
		// Adding the same foreign key twice returns empty text the first time and the server's
		// error as plain text the second time, without throwing. Dropping a missing constraint
		// behaves the same way, so some errors come back as output.
		String addFk = "alter table emp add constraint emp_fk foreign key (dept_id) references dept (id);";
		assertThat(QueryUtil.runSqlReturnResult(addFk, conn, false)).isEmpty();
		assertThat(QueryUtil.runSqlReturnResult(addFk, conn, false)).isEqualTo("Such a referential constraint already exists in the table\n");
		assertThat(QueryUtil.runSqlReturnResult("alter table emp drop constraint nosuch;", conn, false))
				.isEqualTo("Alter table drop constraint, constraint not found\n");
	}
}
