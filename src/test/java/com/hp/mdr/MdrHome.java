/*
 * Builds a throwaway mdr_home for the integration tests and runs programs on it as child JVMs. The
 * constructor copies each side's etc files from the sample in the working directory into a fresh
 * temp root. On the way it rewrites the unixuser attribute and applies the caller's edits. start
 * runs a main class with MDR_HOME set to that root and records the Proc, so stopAll can end every
 * program later. Tests follow progress by polling: waitFile counts a text in a log under the root,
 * and Proc.waitOut counts it in a program's captured output.
 */
package com.hp.mdr;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: a copy of the sample mdr_home in a temporary folder (unixuser set to this OS user,
 * other edits given as from/to pairs), and the programs started on it the way the README starts
 * them, each in its own JVM, stopped by its process handle.
 */
public class MdrHome {
    /**
     * A fresh temp folder per instance; file() resolves every relative path against it, and start
     * passes it as MDR_HOME, so the two sides sit side by side as root/BJ and root/SH.
     */
    public final File _root;
    /**
     * Every Proc made by start, in launch order. A Proc a test stops itself stays listed and gets
     * stopped again by stopAll.
     */
    private final List<Proc> _procs = new ArrayList<Proc>();

    /**
     * edits is read as from/to pairs: edits[0] becomes edits[1], edits[2] becomes edits[3], and so
     * on. With an odd count, edits[i + 1] throws ArrayIndexOutOfBoundsException. For example
     * ("TRACE_LEVEL    = DEBUG", "TRACE_LEVEL    = WARN") changes that exact text in every file
     * where it occurs, on both sides.
     */
    public MdrHome(String... edits) throws IOException {
        _root = Files.createTempDirectory("mdr_home").toFile();
        for (String side_ : new String[] {"BJ", "SH"}) {
            new File(_root, side_ + "/etc").mkdirs();
            // The sample path is relative to the working directory, so tests have to run from the
            // project root. If that folder is missing, listFiles returns null and the loop throws
            // NullPointerException.
            for (File f : new File("mdr_home/" + side_ + "/etc").listFiles()) {
                // The unixuser rewrite runs before the caller's edits, so an edit that looks for
                // unixuser="root" no longer finds it.
                String txt_ = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)
                        .replace("unixuser=\"root\"", "unixuser=\"" + System.getProperty("user.name") + "\"");
                // Each pair is a literal replace of every occurrence, applied in order, so a later
                // pair sees the text left by the earlier ones.
                for (int i = 0; i < edits.length; i += 2) {
                    txt_ = txt_.replace(edits[i], edits[i + 1]);
                }
                Files.write(new File(_root, side_ + "/etc/" + f.getName()).toPath(), txt_.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public File file(String path) {
        return new File(_root, path);
    }

    public Proc start(String server_id, String main_class, String... args) throws IOException {
        List<String> cmd_ = new ArrayList<String>();
        cmd_.add(System.getProperty("java.home") + "/bin/java");
        cmd_.add("-cp");
        cmd_.add(new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/test-classes").getAbsolutePath() + File.pathSeparator
                + new File("target/lib").getAbsolutePath() + "/*");
        cmd_.add(main_class);
        for (String a : args) {
            cmd_.add(a);
        }
        // stderr is merged into stdout, so the single reader thread in Proc captures both and no
        // second pipe is left to fill up.
        ProcessBuilder pb_ = new ProcessBuilder(cmd_).redirectErrorStream(true);
        pb_.environment().put("MDR_HOME", _root.getAbsolutePath());
        pb_.environment().put("MDR_SERVERID", server_id);
        pb_.environment().put("MDR_CONFIG", "mdr_service_cfg.xml");
        Proc proc_ = new Proc(pb_.start());
        _procs.add(proc_);
        return proc_;
    }

    /**
     * Starts mdrmgr SH and BJ and waits until each has logged in to the other.
     */
    public Proc[] startPair() throws Exception {
        // Both sides are started before either wait, because each one logs in to the other.
        // _Pair[0] is BJ and _Pair[1] is SH.
        Proc[] pair_ = {start("BJ", "com.hp.mdr.mgr.main.MdrmgrMain"), start("SH", "com.hp.mdr.mgr.main.MdrmgrMain")};
        assertTrue(waitFile("BJ/var/log/mdrmgr.log", "login ack ok", 1, 30000));
        assertTrue(waitFile("SH/var/log/mdrmgr.log", "login ack ok", 1, 30000));
        return pair_;
    }

    public void stopAll() {
        for (Proc p : _procs) {
            p.stop();
        }
        _procs.clear();
    }

    public int count(String path, String text) throws IOException {
        // A missing file counts as 0 instead of failing, so waitFile can start polling before a
        // program has created its log. The whole file is read again on every call.
        File f = file(path);
        return f.isFile() ? Count(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), text) : 0;
    }

    public boolean waitFile(String path, String text, int times, long millis) throws Exception {
        long end_ = System.currentTimeMillis() + millis;
        // times is a total over the whole file, not new lines only. A caller that waits for a new
        // occurrence passes the earlier count plus one. The deadline is checked only after a count
        // comes up short, and the loop polls every 200 ms.
        while (count(path, text) < times) {
            if (System.currentTimeMillis() > end_) {
                return false;
            }
            Thread.sleep(200);
        }
        return true;
    }

    public static int Count(String str, String text) {
        int n = 0;
        // The search restarts at i + 1, not at i + text.length(), so overlapping matches count:
        // Count("aaa", "aa") gives 2. An empty text gives str.length() + 1.
        for (int i = str.indexOf(text); i >= 0; i = str.indexOf(text, i + 1)) {
            ++n;
        }
        return n;
    }

    /**
     * One program: its output is collected, lines can be typed to it.
     */
    public static class Proc {
        /**
         * Public so a test can wait on the process or check isAlive directly.
         */
        public final Process _process;
        /**
         * A StringBuffer, because the reader thread appends while the test thread calls out().
         */
        private final StringBuffer _out = new StringBuffer();
        private final Writer _in;

        Proc(Process process) {
            _process = process;
            _in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            // Drains the child's output the whole time it runs, so the child never blocks on a
            // full pipe. readLine drops line ends and '\n' is added back, so out() always uses
            // '\n'.
            Thread reader_ = new Thread(new Runnable() {
                public void run() {
                    try (BufferedReader br_ = new BufferedReader(new InputStreamReader(_process.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String line_; (line_ = br_.readLine()) != null; ) {
                            _out.append(line_).append('\n');
                        }
                    } catch (IOException e) {
                        // process gone
                    }
                }
            });
            // A daemon thread, so a reader still blocked on a live child does not keep the test
            // JVM running.
            reader_.setDaemon(true);
            reader_.start();
        }

        public String out() {
            return _out.toString();
        }

        /**
         * One line per call, and flushed, so send("") is a bare Enter for the test programs'
         * prompts.
         */
        public void send(String line) throws IOException {
            _in.write(line + "\n");
            _in.flush();
        }

        public boolean waitOut(String text, int times, long millis) throws Exception {
            long end_ = System.currentTimeMillis() + millis;
            // Counts over all output since the start, so waiting for a text a second time needs
            // times = 2. Polls every 100 ms.
            while (Count(out(), text) < times) {
                if (System.currentTimeMillis() > end_) {
                    return false;
                }
                Thread.sleep(100);
            }
            return true;
        }

        public void stop() {
            // destroy and then waitFor, so the program has ended before the next test uses its
            // ports and files. An interrupt ends the wait early.
            _process.destroy();
            try {
                _process.waitFor();
            } catch (InterruptedException e) {
                // stop anyway
            }
        }
    }
}
