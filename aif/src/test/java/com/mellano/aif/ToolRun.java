package com.mellano.aif;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a command-line tool's main class in its own JVM, as a user does (the tools end with
 * System.exit), and keeps its exit code and output.
 */
public class ToolRun {
    public final int exitCode;
    public final String output;

    private ToolRun(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static ToolRun run(File workDir, Class<?> mainClass, String... args) throws IOException, InterruptedException {
        return runWith(workDir, null, mainClass, args);
    }

    /** Runs the tool with a folder of the user's classes before the class path. */
    public static ToolRun runWith(File workDir, File classes, Class<?> mainClass, String... args)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>();
        // Uses the test's own Java installation, whatever java is on the PATH.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        // The user's classes come first and win over same-named classes: with classes /x the path
        // is /x followed by the test's class path.
        command.add((classes == null ? "" : classes.getPath() + File.pathSeparator) + System.getProperty("java.class.path"));
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        // Output goes to a file rather than a pipe, so a chatty tool cannot block on a full pipe
        // while waitFor waits.
        File log = File.createTempFile("tool", ".log");
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true)
                .redirectOutput(log).start();
        // There is no timeout: a tool that never exits hangs the test.
        int exitCode = process.waitFor();
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        return new ToolRun(exitCode, output);
    }

    /** Writes a text file, creating its folders. */
    public static File write(File file, String text) throws IOException {
        // getParentFile is null for a bare file name, so file must include a folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Compiles Java sources into a folder, against the test's class path and the given folders. */
    public static void compile(File outDir, List<File> sources, File... classPath) {
        StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
        for (File f : classPath) {
            cp.append(File.pathSeparator).append(f.getPath());
        }
        outDir.mkdirs();
        List<String> args = new ArrayList<String>(Arrays.asList("-d", outDir.getPath(), "-cp", cp.toString()));
        for (File f : sources) {
            args.add(f.getPath());
        }
        // Null streams make the compiler use the standard ones, so its messages appear in the
        // test's output.
        int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]));
        if (rc != 0) {
            throw new AssertionError("compilation failed: " + sources);
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
