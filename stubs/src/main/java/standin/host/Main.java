// Stand-in for the Minecraft client's main class (net.minecraft.client.main.Main under Fabric's launcher): the game loop at 20 ticks per second, fed by lines typed on standard input.
package standin.host;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private Main() {}

    /** Runs in the run directory; one typed line is executed before each tick; end of input quits. */
    public static void main(String[] args) throws InterruptedException {
        Host.plainLogging();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.err.println("Standard input failed: " + e);
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);

        Host host = new Host(Path.of("").toAbsolutePath());
        Console console = System.console();
        boolean echo = console == null || !console.isTerminal();
        reader.start();
        long next = System.nanoTime();
        while (host.isRunning()) {
            String line = lines.poll();
            if (line != null) {
                if (echo) System.out.println("> " + line);
                host.run(line);
                if (!host.isRunning()) break;
            }
            host.tick();
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait); else next = System.nanoTime();
        }
        host.close();
        System.out.flush();
        System.exit(0);
    }
}
