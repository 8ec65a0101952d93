// Stand-in for Fabric Loader's Mixin start-up in Knot: a Java agent that boots Mixin with the stand-in service, adds the mods' mixin configs and passes each loaded class through Mixin.
package standin.mixin;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
    /** Internal-name prefixes of the classes that never go through Mixin. */
    private static final String[] EXCLUDED = {
        "java/", "jdk/", "sun/", "org/spongepowered/", "org/objectweb/asm/", "standin/mixin/"
    };

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        MixinBootstrap.init();
        // Client and integrated server run in one process, as in a Fabric client.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (String config : mod.mixinConfigs()) {
                Mixins.addConfiguration(config);
            }
        }
        StandinMixinService service = (StandinMixinService) MixinService.getService();
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
        // As an agent transformer this sees classes from every loader from here on, while Knot
        // applies mixins only to classes its own loader defines; classes loaded before this stay
        // unmixed.
        inst.addTransformer(new MixinTransformer(service.transformer()));
    }

    private record MixinTransformer(IMixinTransformer mixin) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                ProtectionDomain protectionDomain, byte[] classfileBuffer) {
            if (className == null) return null;
            for (String prefix : EXCLUDED) {
                if (className.startsWith(prefix)) return null;
            }
            String name = className.replace('/', '.');
            try {
                byte[] transformed = mixin.transformClassBytes(name, name, classfileBuffer);
                return transformed == classfileBuffer ? null : transformed;
            } catch (Throwable t) {
                // The JVM drops a transformer's exception and defines the class unmixed; a mixin
                // that fails to apply stops the game instead, as it does under Fabric Loader. The
                // process's own stderr, as a test runner may hold System.err back.
                PrintStream err = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
                err.println("Mixin failed to transform " + name + "; stopping.");
                t.printStackTrace(err);
                Runtime.getRuntime().halt(1);
                return null;
            }
        }
    }
}
