/*
 * Builds, in a given folder, a git repository and a small project: a config naming the project and
 * console version, one source table file ending in a snapshot line, a next-release changelog that
 * includes the current branch's stage changelog and a code changelog, and a staged copy of the
 * table. The stage folder is named after the branch git reports right after init, so the release
 * changelog and the stage paths agree whatever that branch is called. The host context points at
 * the folder, sends its output to a buffer and is made current, so command output from run lands
 * in that buffer.
 */
package oracle.dbtools.extension.project;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.dbtools.extension.project.commands.ProjectCommand;
import oracle.dbtools.extension.project.core.utils.GitUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.eclipse.jgit.api.Git;

/**
 * A project written in a temp folder that passes every verify test, and a host context whose
 * working folder is that project and whose output is kept.
 */
public class ProjectFixture {
    /**
     * Snapshot comment appended to source files; its JSON fields give the object's hash, type,
     * name and schema.
     */
    public static final String SNAPSHOT = "\n-- sqlcl_snapshot {\"hash\":\"ab\",\"type\":\"TABLE\",\"name\":\"EMP\",\"schemaName\":\"HR\"}\n";
    public final Path root;
    public final Path stage;
    public final ScriptRunnerContext ctx = new ScriptRunnerContext();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public ProjectFixture(Path root) throws Exception {
        this.root = root;
        String branch;
        // The repository is closed as soon as the branch is read; only the files on disk are used
        // later.
        try (Git git = GitUtils.initRepo(root.toFile())) {
            branch = git.getRepository().getBranch();
        }
        stage = root.resolve("dist/releases/next/changes/" + branch);
        write(".dbtools/project.config.json", "{\"project\": \"demo\", \"sqlcl.version\": \"24.3.0\"}");
        write("src/database/hr/tables/emp.sql", "create table emp (id number);\n" + SNAPSHOT);
        write("dist/releases/next/release.changelog.xml",
                "<include file=\"changes/" + branch + "/stage.changelog.xml\"/>\n<include file=\"code/code.changelog.xml\"/>\n");
        write("dist/releases/next/code/code.changelog.xml", "<databaseChangeLog/>\n");
        // Stage files are written relative to root because write resolves every path against root.
        write(root.relativize(stage) + "/stage.changelog.xml", "<include file=\"hr/tables/emp.sql\"/>\n");
        write(root.relativize(stage) + "/hr/tables/emp.sql", "create table emp (id number);\n");
        ctx.setWorkingDirectory(root.toString());
        ctx.setOutputStreamWrapper(out);
        // Making this context current lets code that fetches the current context write into this
        // fixture's buffer.
        ScriptRunnerContext.setCurrentContext(ctx);
    }

    public void write(String relativePath, String text) {
        try {
            Path file = root.resolve(relativePath);
            Files.createDirectories(file.getParent());
            Files.writeString(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Hands a line to the plug-in's start, as the host does, and returns what it printed. */
    public String run(String line) {
        // Reset first, so the returned text holds only this command's output.
        out.reset();
        // The connection passed is whatever the context holds at the time, which a test may have
        // set to null.
        new ProjectCommand().handleEvent(ctx.getCurrentConnection(), ctx, () -> line);
        return output();
    }

    /** Runs SQL on the current connection through the host's script runner; returns what it printed. */
    public String sql(String script) throws IOException {
        // SQL output goes to its own buffer, so it never mixes with the command output that
        // output() returns.
        ByteArrayOutputStream sqlOut = new ByteArrayOutputStream();
        ScriptExecutor executor = new ScriptExecutor(script, ctx.getCurrentConnection());
        executor.setScriptRunnerContext(ctx);
        executor.setOut(sqlOut);
        executor.run();
        return sqlOut.toString(StandardCharsets.UTF_8);
    }

    public String read(String relativePath) throws IOException {
        return Files.readString(root.resolve(relativePath));
    }

    public String output() {
        return out.toString(StandardCharsets.UTF_8);
    }
}
