/*
 * Exercises the export command over the fixture project, with the project.db.dir property pointing
 * at a second temp folder. Before each test it connects as hr and creates two tables joined by a
 * foreign key, a view, a sequence, a procedure, a package with its body and a second body whose
 * name sits on its own line. Each test then runs export under different settings, filters or
 * schemas and checks the files written, the printed summary, and that the snapshot verify test
 * still passes on the result.
 */
package oracle.dbtools.extension.project.commands.export;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import oracle.dbtools.extension.project.ProjectFixture;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectCommand;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportTest {
	@TempDir
	Path dir;
	@TempDir
	Path db;
	ProjectFixture project;

	@BeforeEach
	void setUp() throws Exception {
		// Set before the fixture and the connect, so the connection made for this test sees this
		// test's own temp folder.
		System.setProperty("project.db.dir", db.toString());
		project = new ProjectFixture(dir);
		connect("hr");
		// Body pk2 has its name on the line after "package body", which the export test later
		// expects to find kept as written.
		project.sql("create table dept (id number(10) not null, name varchar2(30), constraint dept_pk primary key (id));\n"
				+ "create table emp (id number, dept_id number, constraint emp_dept_fk foreign key (dept_id) references dept(id));\n"
				+ "create view dept_v as select id, name from dept;\n"
				+ "create sequence dept_seq start with 10;\n"
				+ "create or replace procedure hello as\nbegin\n  null;\nend;\n/\n"
				+ "create or replace package pkg as\n  procedure p;\nend;\n/\n"
				+ "create or replace package body pkg as\n  procedure p is begin null; end;\nend;\n/\n"
				+ "create or replace package body\npk2 as\nend;\n/\n");
	}

	private void connect(String user) {
		// User and password both come from the one name, e.g. hr gives "connect
		// hr/hr@localhost/demo"; no prior connection is passed.
		new ConnectCommand().handleEvent(null, project.ctx, () -> "connect " + user + "/" + user + "@localhost/demo");
	}

	@Test
	void writesEachObjectWithItsSnapshotLine() throws Exception {
		// Summary counts: two package bodies (pkg and pk2), one foreign key, and two tables (dept
		// and emp).
		String out = project.run("project export -verbose");
		assertThat(out).contains("TABLE HR.DEPT", "PACKAGE BODY HR.PKG", "REF_CONSTRAINT HR.EMP_DEPT_FK", "*** EXPORT SUMMARY ***",
				"PACKAGE_BODY         2", "REF_CONSTRAINT       1", "TABLE                2");
		// The foreign key is moved out of the table file into its own ref_constraints file as an
		// ALTER TABLE.
		assertThat(project.read("src/database/hr/tables/emp.sql")).doesNotContain("FOREIGN KEY");
		assertThat(project.read("src/database/hr/ref_constraints/emp_dept_fk.sql"))
				.startsWith("ALTER TABLE \"HR\".\"EMP\" ADD CONSTRAINT \"EMP_DEPT_FK\" FOREIGN KEY (\"DEPT_ID\") REFERENCES \"HR\".\"DEPT\" (\"ID\");\n")
				.contains("\"type\":\"REF_CONSTRAINT\",\"name\":\"EMP_DEPT_FK\"");
		assertThat(project.read("src/database/hr/package_bodies/pk2.pkb")).startsWith("create or replace \npackage body\npk2 as\nend;\n/\n");
		// The expected snapshot hash is recomputed from the file's own DDL, so the line only
		// matches when the hash covers exactly that text.
		assertThat(project.read("src/database/hr/tables/dept.sql")).startsWith("CREATE TABLE \"HR\".\"DEPT\" (\n    \"ID\" NUMBER(10) NOT NULL,")
				.contains("CONSTRAINT \"DEPT_PK\" PRIMARY KEY (\"ID\")\n);")
				.endsWith("-- sqlcl_snapshot {\"hash\":\"" + hashOf(project.read("src/database/hr/tables/dept.sql"))
						+ "\",\"type\":\"TABLE\",\"name\":\"DEPT\",\"schemaName\":\"HR\",\"sxml\":\"<TABLE><SCHEMA>HR</SCHEMA><NAME>DEPT</NAME></TABLE>\"}");
		assertThat(project.read("src/database/hr/views/dept_v.sql")).startsWith("CREATE OR REPLACE FORCE VIEW \"HR\".\"DEPT_V\"(\"ID\", \"NAME\") AS");
		// Unlike the table, the sequence's snapshot keeps its name and schema in lower case.
		assertThat(project.read("src/database/hr/sequences/dept_seq.sql")).contains("CREATE SEQUENCE \"HR\".\"DEPT_SEQ\"", "START WITH 10",
				"\"type\":\"SEQUENCE\",\"name\":\"dept_seq\",\"schemaName\":\"hr\"");
		// Stored code keeps its source text, starts on a new line after "create or replace" and
		// has its name qualified with the schema.
		assertThat(project.read("src/database/hr/procedures/hello.sql")).startsWith("create or replace \nprocedure HR.hello as\nbegin\n  null;\nend;\n/\n");
		assertThat(project.read("src/database/hr/package_specs/pkg.pks")).startsWith("create or replace \npackage HR.pkg as").contains("\"type\":\"PACKAGE_SPEC\"");
		assertThat(project.read("src/database/hr/package_bodies/pkg.pkb")).startsWith("create or replace \npackage body HR.pkg as").contains("\"type\":\"PACKAGE_BODY\"");
		// Export leaves the status-bar property at idle when it ends.
		assertThat(project.ctx.getProperty("STATUSBARSTATUS")).isEqualTo("idle");
		assertThat(project.run("project verify -test verifysnapshot")).contains("PASSED");
	}

	/**
	 * SHA-1 of everything before the blank lines that start the snapshot comment, as lowercase
	 * hex, two digits a byte, e.g. a byte 0x0f becomes "0f"; getBytes uses the platform charset.
	 */
	private static String hashOf(String file) throws Exception {
		String ddl = file.substring(0, file.indexOf("\n\n\n-- sqlcl_snapshot"));
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(ddl.getBytes())) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	void emitSchemaSettingDecidesWhetherNamesAreQualified() throws Exception {
		// With emitSchema and sqlterminator both false, names are not schema-qualified and the
		// table DDL ends in ")" with no semicolon; turning emitSchema on without naming
		// sqlterminator brings back both, so the terminator's default is on.
		project.write(".dbtools/project.config.json", "{\"export.setTransform.emitSchema\": false, \"export.setTransform.sqlterminator\": false}");
		// ex is the short form of export.
		project.run("project ex");
		assertThat(project.read("src/database/hr/tables/dept.sql")).startsWith("CREATE TABLE \"DEPT\" (").contains("\n)\n\n\n-- sqlcl_snapshot");
		assertThat(project.read("src/database/hr/procedures/hello.sql")).startsWith("create or replace \nprocedure hello as");
		project.write(".dbtools/project.config.json", "{\"export.setTransform.emitSchema\": true}");
		project.run("project ex");
		assertThat(project.read("src/database/hr/tables/dept.sql")).startsWith("CREATE TABLE \"HR\".\"DEPT\" (").contains("\n);\n");
		assertThat(project.read("src/database/hr/procedures/hello.sql")).startsWith("create or replace \nprocedure HR.hello as");
	}

	@Test
	void projectFiltersLeaveObjectsOut() throws Exception {
		// The clauses leave out views, sequences, packages and the EMP table, so only DEPT and the
		// procedure are exported and the summary counts one table.
		project.write(".dbtools/filters/project.filters", "-- keep only tables and procedures\nobject_type not in ('VIEW', 'SEQUENCE', 'PACKAGE', 'PACKAGE BODY'),\nobject_name <> 'EMP'\n");
		String out = project.run("project export");
		assertThat(dir.resolve("src/database/hr/tables/dept.sql")).exists();
		assertThat(dir.resolve("src/database/hr/procedures/hello.sql")).exists();
		assertThat(dir.resolve("src/database/hr/views")).doesNotExist();
		assertThat(dir.resolve("src/database/hr/sequences")).doesNotExist();
		assertThat(dir.resolve("src/database/hr/package_specs")).doesNotExist();
		assertThat(out).contains("TABLE                1").doesNotContain("VIEW");
	}

	@Test
	void exportsTheSchemasSettingAndTheirApplications() throws Exception {
		connect("scott");
		// The rows give SCOTT application 100 and HR application 200; with schemas set to scott,
		// only scott's objects and application 100 are exported.
		project.sql("create table bonus (amount number);\ninsert into apex_applications values ('SCOTT', 100, 'Demo App');\n"
				+ "insert into apex_applications values ('HR', 200, 'Other App');\n");
		project.write(".dbtools/project.config.json", "{\"schemas\": [\"scott\"]}");
		project.run("project export");
		assertThat(dir.resolve("src/database/scott/tables/bonus.sql")).exists();
		assertThat(dir.resolve("src/database/hr/tables/dept.sql")).doesNotExist();
		assertThat(dir.resolve("src/database/hr/apex_apps")).doesNotExist();
		// The readable application export opens with a header naming the application and records
		// its export options as comment lines.
		assertThat(project.read("src/database/scott/apex_apps/f100/readable/f100.sql"))
				.startsWith("-- Application 100: Demo App\n").contains("-- applicationid=100\n", "-- expnosubscriptions=false\n", "-- exptype=APPLICATION_SOURCE\n");
		assertThat(project.run("project verify -test verifysnapshot")).contains("PASSED");
	}

	@Test
	void needsAConnectionAndAProject() throws Exception {
		// Without a connection export refuses and writes nothing; with the working folder moved
		// above the project, it reports that no project was found.
		project.ctx.setCurrentConnection(null);
		assertThat(project.run("project export")).contains("No connection");
		assertThat(dir.resolve("src/database/hr/tables/dept.sql")).doesNotExist();
		project.ctx.setWorkingDirectory(dir.getParent().toString());
		assertThat(project.run("project export")).contains("ERROR: ", "not inside a project");
	}
}
