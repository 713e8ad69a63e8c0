/*
 * Checks the two status-bar components and the group completer. The project component shows the
 * project's name from its config, or NONE outside a project, and the status component shows Idle
 * or an animated running status in spinner or bar style. draw builds a fresh component context
 * from a host context, updates the component and returns its text.
 */
package oracle.dbtools.extension.project.core.console;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.HashMap;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.extension.project.ProjectFixture;
import oracle.dbtools.extension.project.commands.ProjectCommand;
import oracle.dbtools.extension.project.core.completers.VerifyServiceCompleter;
import oracle.dbtools.extension.project.core.console.statusbar.ProjectComponent;
import oracle.dbtools.extension.project.core.console.statusbar.StatusComponent;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusBarAndCompleterTest {
	@TempDir
	Path dir;

	private static String draw(StatusBarComponent component, ScriptRunnerContext ctx) {
		StatusBarComponent.Context context = new StatusBarComponent.Context(ctx);
		component.update(context);
		return context.getText();
	}

	@Test
	void projectComponentShowsTheProjectOrNone() throws Exception {
		ProjectFixture project = new ProjectFixture(dir);
		// Running a command first leaves _PROJECT in the context map set to the project name.
		project.run("project verify -list-groups");
		assertThat(draw(new ProjectComponent(), project.ctx)).isEqualTo("demo");
		assertThat(project.ctx.getMap()).containsEntry("_PROJECT", "demo");
		project.ctx.setWorkingDirectory(dir.getParent().toString());
		assertThat(draw(new ProjectComponent(), project.ctx)).isEqualTo("NONE");
	}

	@Test
	void statusComponentShowsIdleOrAnimatesTheRunningStatus() {
		ScriptRunnerContext ctx = new ScriptRunnerContext();
		StatusComponent status = new StatusComponent();
		assertThat(draw(status, ctx)).isEqualTo("Idle");
		// Each draw advances a spinner frame shown before the status text, so two draws in a row
		// give different prefixes.
		ctx.putProperty("STATUSBARSTATUS", "Exporting");
		assertThat(draw(status, ctx)).isEqualTo("|Exporting");
		assertThat(draw(status, ctx)).isEqualTo("/Exporting");
		// In bar style with size 4 and position 2, the text starts with a carriage return, then
		// two cells of one glyph and two of another, then the status.
		ctx.putProperty("STATUSBARSTYLE", "bar");
		ctx.putProperty("STATUSBARSIZE", 4);
		ctx.putProperty("STATUSBARPOSITION", 2);
		assertThat(draw(status, ctx)).isEqualTo("\r\u2588\u2588\u2591\u2591Exporting");
	}

	@Test
	void groupOptionCompletesTheGroupNames() {
		// With empty text the completer offers every group name in the engine's order, and the
		// -group option of verify uses this completer.
		assertThat(new VerifyServiceCompleter().complete("", null, new HashMap<>())).extracting(CompletionItem::getText)
				.containsExactly("project", "settings", "Stage", "snapshot");
		assertThat(new ProjectCommand().getOptions("project verify -group ")).anyMatch(option -> option.getCompleter() instanceof VerifyServiceCompleter);
	}
}
