// Stand-in for the game launcher: starts the licence backend stand-in, then the game JVM (standin.host.Main) with the mixin agent in the run directory.
package standin.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import standin.licence.LicenceServer;

public final class Launch {
    private Launch() {}

    /**
     * args[0]: the run directory (default run/). The game gets the same java and class path, the
     * stubs jar as -javaagent (or -Dstandin.agent=jar), DORLALIX_API_URL and this console.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Host.plainLogging();
        Path runDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath().normalize();
        Files.createDirectories(runDir);

        List<String> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) classPath.add(Path.of(entry).toAbsolutePath().toString());
        }
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        String agent = agentJar();
        if (agent != null) {
            command.add("-javaagent:" + agent);
        } else {
            System.out.println("[WARN] Launch - No stubs jar to use as -javaagent: the mod's mixins are not applied");
        }
        command.addAll(List.of("-cp", String.join(File.pathSeparator, classPath), Main.class.getName()));

        LicenceServer licence = new LicenceServer().start();
        int exit;
        try {
            ProcessBuilder game = new ProcessBuilder(command).directory(runDir.toFile()).inheritIO();
            game.environment().put("DORLALIX_API_URL", licence.url());
            System.out.println("[INFO] Launch - Licence stand-in at " + licence.url() + ", run directory " + runDir);
            exit = game.start().waitFor();
        } finally {
            licence.stop();
        }
        System.exit(exit);
    }

    /** -Dstandin.agent, else the jar this class was loaded from (the stubs jar) when it names a Premain-Class. */
    private static String agentJar() {
        String given = System.getProperty("standin.agent");
        if (given != null) return Path.of(given).toAbsolutePath().toString();
        try {
            Path self = Path.of(Launch.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!Files.isRegularFile(self)) return null;
            try (JarFile jar = new JarFile(self.toFile())) {
                return jar.getManifest() != null && jar.getManifest().getMainAttributes().getValue("Premain-Class") != null
                    ? self.toString() : null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
