// Build step: rewrites AARs built on the old support library to AndroidX (jetifier), in place.
// Args: the folder that copy-dependencies filled, then the names (or parts of names) of the artifact folders to rewrite.
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) throws Exception {
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, false, null);
        for (File dir : new File(args[0]).listFiles()) {
            for (int i = 1; i < args.length; i++) {
                if (!dir.getName().contains(args[i]) || new File(dir, ".jetified").exists()) continue;
                for (File aar : dir.listFiles((d, n) -> n.endsWith(".aar"))) {
                    File out = new File(dir, "jetified.tmp");
                    processor.transform(Set.of(new FileMapping(aar, out)), false);
                    Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                new File(dir, ".jetified").createNewFile();
            }
        }
    }
}
