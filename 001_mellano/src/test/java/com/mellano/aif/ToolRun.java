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
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(mainClass.getName());
        command.addAll(Arrays.asList(args));
        File log = File.createTempFile("tool", ".log");
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true)
                .redirectOutput(log).start();
        int exitCode = process.waitFor();
        String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        log.delete();
        return new ToolRun(exitCode, output);
    }

    /** Writes a text file, creating its folders. */
    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
