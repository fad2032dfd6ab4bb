/*
 * Lists files under queued start paths by running busybox find piped into stat inside a
 * StaticShell, optionally as root. Callers add paths with addPath or addPaths and then call a
 * search method; each one maps to runSearch with a depth of 0 for the start path only, 1 for
 * direct children or -1 for no limit. runSearch builds one find command per path and runs them in
 * batches, and LineParseCallback turns each stat line into a HybridFile that goes into results or
 * to the listener. cancel may be called from another thread to stop the running process.
 */
package eu.lorvebex.sdm.tools.fileops;

import android.util.Log;

import eu.lorvebex.sdm.Cancellable;
import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.shell.ShellEscaper;
import eu.lorvebex.sdm.tools.staticshell.StaticShell;
import eu.lorvebex.sdm.tools.staticshell.StaticShellBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import lombok.SneakyThrows;

/**
 * Find files in a directory tree
 */

public class FileSearch implements Cancellable {
    private static final String logTag = FileSearch.class.getCanonicalName();
    final List<HybridFile> results;
    final FileFoundListener listener;
    /**
     * A set, so a path queued twice is searched once; it is not cleared after a search, so later
     * searches repeat the same paths, in unspecified order.
     */
    private HashSet<String> pendingPaths = new HashSet<>();
    private SdmContext context;
    private StaticShell runner;
    /**
     * running and cancelled are volatile because cancel reads and writes them from another thread
     * while runSearch is in progress.
     */
    public volatile boolean running = false;
    private volatile boolean cancelled = false;
    public boolean verbose = false;

    public FileSearch(SdmContext context) {
        this(context, null);
    }

    public FileSearch(SdmContext context, FileFoundListener listener) {
        this.context = context;
        this.listener = listener;

        // Only create an output list if the client didn't listen to it
        if (listener == null)
            results = new ArrayList<>();
        else
            results = null;
    }

    public final boolean addPath(File path) {
        return addPath(path.getAbsolutePath());
    }

    /**
     * Returns false for a path already queued; paths are compared as exact strings, so two
     * spellings of one directory are both kept.
     */
    public final boolean addPath(String s) {
        if (pendingPaths.contains(s))
            return false;
        return pendingPaths.add(s);
    }

    public final void addPaths(List<File> paths) {
        for (File f : paths)
            addPath(f.getAbsolutePath());
    }

    /**
     * Root is used only when the caller asks for it and the context reports root access.
     */
    public final List<HybridFile> searchOneLevel(boolean root) throws IOException {
        return runSearch(root && context.hasRoot(), 1, false, null);
    }

    public final List<HybridFile> searchRootOnly(boolean root) {
        return runSearch(root && context.hasRoot(), 0, false, null);
    }

    /**
     * Never runs as root, whatever the context allows.
     */
    public final List<HybridFile> searchAll(boolean followLinks) {
        return runSearch(false, -1, followLinks, null);
    }

    public final List<HybridFile> searchExcluding(boolean root, boolean followLinks, String[] excludes) {
        return runSearch(root && context.hasRoot(), -1, followLinks, excludes);
    }

    @SneakyThrows
    private synchronized List<HybridFile> runSearch(boolean root, int depth, boolean followLinks, String[] excludes) {
        // Synchronized, so two searches on one instance run one after the other and do not share
        // the results list mid-run.
        running = true;
        cancelled = false;
        if (results != null)
            results.clear();

        if (verbose)
            for (String s : pendingPaths)
                Log.d(logTag, s);

        StaticShellBuilder builder = new StaticShellBuilder();
        builder.setRoot(root);
        builder.setForce(verbose);
        // The find and stat commands refer to $BUSYBOX, so this variable must be set before the
        // shell is built.
        builder.putEnvironment("BUSYBOX", context.getBusyboxPath());
        builder.setOutputHandler(new LineParseCallback(this, depth));

        // Commands are run in batches
        int queued = 0;
        int total = 0;
        for (String s : pendingPaths) {
            // Once cancelled, no further paths are queued, and commands already added to the
            // builder but not yet run are never executed.
            if (cancelled)
                break;

            builder.addCommand(buildFindCommand(new File(s), excludes, depth, followLinks));
            queued++;
            total++;
            // With 1200 paths, the shell runs after the 501st command because queued then exceeds
            // 500, again after the 1002nd, and a last time for the remaining 198 when total
            // reaches the set size.
            if (queued > 500 || total == pendingPaths.size()) {
                runner = builder.build();
                runner.execute();
                builder.clearCommands();
                queued = 0;
            }
        }

        // Discard partial results if cancelled
        List<HybridFile> outcome;
        // With a listener, results is null, so null is returned either way, and files already
        // delivered to the listener stay delivered.
        if (cancelled) {
            if (results != null)
                results.clear();
            outcome = results;
        } else {
            outcome = results;
        }
        running = false;
        return outcome;
    }

    /**
     * Returns null both when the line does not match FILE_PATTERN and when fromFields throws on
     * the eleven captured groups; the failure is only logged, and the caller then tries
     * parseLinkLine.
     */
    public static HybridFile parseLine(String s) {
        Matcher m = HybridFile.FILE_PATTERN.matcher(s);
        if (m.matches()) {
            HybridFile search = null;
            try {
                search = HybridFile.fromFields(
                        m.group(1),
                        m.group(2),
                        m.group(3),
                        m.group(4),
                        m.group(5),
                        m.group(6),
                        m.group(7),
                        m.group(8),
                        m.group(9),
                        m.group(10),
                        m.group(11));
            } catch (Exception e) {
                Log.w(logTag, "Could not parse: " + s);
            }
            return search;
        }
        return null;
    }

    /**
     * Same as parseLine, but uses LINK_PATTERN and passes twelve groups; the stack trace is
     * printed as well as logged.
     */
    public static HybridFile parseLinkLine(String s) {
        Matcher m = HybridFile.LINK_PATTERN.matcher(s);
        if (m.matches()) {
            try {
                HybridFile search = HybridFile.fromFields(
                        m.group(1),
                        m.group(2),
                        m.group(3),
                        m.group(4),
                        m.group(5),
                        m.group(6),
                        m.group(7),
                        m.group(8),
                        m.group(9),
                        m.group(10),
                        m.group(11),
                        m.group(12));
                return search;
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(logTag, "Could not parse: " + s);
            }
        }
        return null;
    }

    /**
     * With depth 1 and excludes A and B the command reads roughly: test -e P && find P \( -path A
     * -o -path B \) -prune -o -maxdepth 1 -mindepth 1 -print0 | xargs -0 stat -c FORMAT. The test
     * -e guard skips find for a path that does not exist.
     */
    public static String buildFindCommand(File target, String[] excludes, int depth, boolean followLinks) {
        StringBuilder excludeSubcmd = new StringBuilder();
        // Build excludes from them
        if (excludes != null) {
            // Matching paths are pruned, and -o lets find carry on with the remaining options for
            // every other entry.
            excludeSubcmd.append("\\( ");
            for (int i = 0; i < excludes.length; i++) {
                excludeSubcmd.append(" -path " + ShellEscaper.escape(excludes[i]) + " ");
                if (i < excludes.length - 1)
                    excludeSubcmd.append("-o");
            }
            excludeSubcmd.append(" \\) -prune -o ");
        }

        // params for our find
        StringBuilder params = new StringBuilder();
        // Depth -1 omits -maxdepth, so find descends without limit; depth 0 omits -mindepth, so
        // only the start path itself is printed.
        if (depth != -1)
            params.append(" -maxdepth " + depth + " ");
        // depth 0 matches the start path itself, otherwise exclude it.
        if (depth != 0)
            params.append(" -mindepth 1 ");
        if (followLinks)
            params.append(" -follow ");

        // NUL separators from -print0 and xargs -0 keep names containing spaces or newlines intact
        // for stat. The stat format prints eleven colon-separated fields, namely octal mode, type,
        // device, inode, uid, gid, size, block size, block count, change time and quoted name,
        // which the pattern groups read in parseLine.
        String cmd =
                "$BUSYBOX test -e " + ShellEscaper.escape(target.getAbsolutePath()) + " && $BUSYBOX find "
                        // The path
                        + ShellEscaper.escape(target.getAbsolutePath())
                        // We build the exclude subcmd here
                        + " " + excludeSubcmd.toString()
                        // The args for our find command.
                        + params
                        // xargs to feed to stat
                        + " -print0 | $BUSYBOX xargs -0 $BUSYBOX stat -c "
                        + "\"%a:%F:%d:%i:%u:%g:%s:%B:%b:%Z:%N\" ";
        return cmd;
    }

    @Override
    public final void cancel() {
        cancelled = true;
        if (running)
            if (runner != null)
                if (runner.isRunning())
                    runner.executor.destroyProcess();
    }
}
