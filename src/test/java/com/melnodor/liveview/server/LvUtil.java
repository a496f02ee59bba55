package com.melnodor.liveview.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs lv-util (Command) in a JVM of its own, as its start command does: it ends with System.exit.
 * The test classes stay off its class path, so it logs as it does when started by hand.
 */
final class LvUtil {
    final int exit;
    /** standard output and standard error together */
    final String out;

    private LvUtil(int exit, String out) {
        this.exit = exit;
        this.out = out;
    }

    static LvUtil run(String... args) throws Exception {
        return run(Map.of(), List.of(), args);
    }

    static LvUtil run(Map<String, String> env, List<String> jvmArgs, String... args) throws Exception {
        String cp = Arrays.stream(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
                .split(File.pathSeparator)).filter(e -> !e.endsWith("test-classes")).collect(Collectors.joining(File.pathSeparator));
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", cp));
        cmd.addAll(jvmArgs);
        cmd.add(Command.class.getName());
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        return new LvUtil(p.waitFor(), out);
    }

    /** A copy of the example project that ships with the README. */
    static File exampleProject(Path dir) throws IOException {
        Path from = Path.of("examples/project");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files.skip(1)::iterator) {
                Files.copy(f, dir.resolve(from.relativize(f).toString()));
            }
        }
        return dir.toFile();
    }
}
