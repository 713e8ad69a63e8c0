// Stand-in for the host command-line console: the one short loop that does the host's part. It
// reads lines with JLine, hands each to the first listener that takes it (the host's connect
// command, then those registered with ServiceLoader), runs any other statement as SQL on the
// current connection, and shows the registered status bar components after each line.
// Its own commands: cd <dir>, set statusbar on|off, exit.
package oracle.dbtools.raptor.scriptrunner.cmdline;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ServiceLoader;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;

import org.jline.reader.Candidate;
import org.jline.reader.EndOfFileException;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.ParsedLine;
import org.jline.reader.UserInterruptException;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

public class Console {
    private final ScriptRunnerContext ctx = new ScriptRunnerContext();
    private final List<CommandListener> listeners = new ArrayList<>();
    private final List<StatusBarComponent> components = new ArrayList<>();
    private boolean statusBar;

    public static void main(String[] args) throws IOException {
        new Console().run();
    }

    private void run() throws IOException {
        ScriptRunnerContext.setCurrentContext(ctx);
        listeners.add(new ConnectCommand());
        ServiceLoader.load(CommandListener.class).forEach(listeners::add);
        ServiceLoader.load(StatusBarComponent.class).forEach(components::add);
        Terminal terminal = TerminalBuilder.builder().build();
        ctx.setSQLPlusConsoleReader(new ScriptRunnerContext.SQLPlusConsoleReader(terminal.getWidth() > 0 ? terminal.getWidth() : 80));
        LineReader reader = LineReaderBuilder.builder().terminal(terminal).completer((r, line, candidates) -> complete(line, candidates)).build();
        StringBuilder sql = new StringBuilder();
        while (true) {
            String line;
            try {
                line = reader.readLine(sql.length() == 0 ? "SQL> " : "  2  ");
            } catch (UserInterruptException | EndOfFileException e) {
                return;
            }
            String text = line.trim();
            if (sql.length() == 0) {
                if (text.equalsIgnoreCase("exit")) {
                    return;
                }
                if (text.isEmpty() || ownCommand(text) || handled(text)) {
                    showStatusBar();
                    continue;
                }
            }
            // A blank line inside a statement is kept as part of it, whereas SQL*Plus by default
            // ends statement entry at a blank line without running it.
            sql.append(line).append('\n');
            if (ScriptParser.isBlock(sql.toString()) ? text.equals("/") : text.endsWith(";") || text.equals("/")) {
                ScriptExecutor executor = new ScriptExecutor(sql.toString(), ctx.getCurrentConnection());
                executor.setScriptRunnerContext(ctx);
                executor.setOut(System.out);
                executor.run();
                sql.setLength(0);
                showStatusBar();
            }
        }
    }

    private boolean ownCommand(String text) {
        String[] words = text.split("\\s+", 2);
        if (words[0].equalsIgnoreCase("cd") && words.length == 2) {
            File dir = new File(words[1]).isAbsolute() ? new File(words[1]) : new File(ctx.getWorkingDirectory(), words[1]);
            if (dir.isDirectory()) {
                ctx.setWorkingDirectory(dir.toPath().normalize().toString());
            } else {
                ctx.writeln("No such folder: " + dir);
            }
            return true;
        }
        if (text.matches("(?i)set\\s+statusbar\\s+(on|off)")) {
            statusBar = text.toLowerCase().endsWith("on");
            return true;
        }
        return false;
    }

    private boolean handled(String text) {
        ISQLCommand cmd = () -> text;
        for (CommandListener listener : listeners) {
            if (listener.handleEvent(ctx.getCurrentConnection(), ctx, cmd)) {
                return true;
            }
        }
        return false;
    }

    private void showStatusBar() {
        if (!statusBar) {
            return;
        }
        List<String> texts = new ArrayList<>();
        for (StatusBarComponent component : components) {
            StatusBarComponent.Context context = new StatusBarComponent.Context(ctx);
            try {
                component.update(context);
                texts.add(context.getText());
            } catch (RuntimeException e) {
                texts.add(component.getName() + ": " + e);
            }
        }
        ctx.writeln("[ " + String.join(" | ", texts) + " ]");
    }

    /** Tab after an option with a completer offers what that completer returns. */
    private void complete(ParsedLine line, List<Candidate> candidates) {
        if (line.wordIndex() < 1) {
            return;
        }
        String previous = line.words().get(line.wordIndex() - 1);
        for (CommandListener listener : listeners) {
            List<Option<?>> options = listener.getOptions(line.line().substring(0, line.cursor()));
            for (Option<?> option : options == null ? List.<Option<?>>of() : options) {
                if (("-" + option.getName()).equalsIgnoreCase(previous) && option.getCompleter() != null) {
                    for (CompletionItem item : option.getCompleter().complete(line.word(), ctx, new HashMap<>())) {
                        candidates.add(new Candidate(item.getText()));
                    }
                }
            }
        }
    }
}
