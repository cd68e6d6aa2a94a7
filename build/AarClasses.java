/*
 * Extracts the class files and Kotlin module metadata of each AAR archive in a folder into one
 * output tree. main walks the AARs and streams each embedded jar to unjar without unpacking it
 * first. A per-AAR stamp file, created only after its jars are copied, makes later runs skip
 * finished archives.
 */
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/** Unzips the classes (and Kotlin module files) of each AAR in args[0] (classes.jar and libs/*.jar) into args[1]; skips AARs also in args[2]. */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path aars = Paths.get(args[0]), out = Paths.get(args[1]);
        Path skip = args.length > 2 ? Paths.get(args[2]) : null;
        Path stamps = out.resolve(".aar-stamps");
        Files.createDirectories(stamps);
        if (!Files.isDirectory(aars)) return;
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(aars, "*.aar")) {
            for (Path aar : dir) {
                String name = aar.getFileName().toString();
                Path stamp = stamps.resolve(name);
                if ((skip != null && Files.exists(skip.resolve(name))) || Files.exists(stamp)) continue;
                try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
                    for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                        String n = e.getName();
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) unjar(zip, out);
                    }
                }
                // If extraction threw, no stamp is written, so the next run retries this AAR.
                Files.createFile(stamp);
            }
        }
    }

    private static void unjar(InputStream in, Path out) throws IOException {
        // close does nothing, so this reader cannot close the AAR stream that main is still
        // reading.
        ZipInputStream jar = new ZipInputStream(new FilterInputStream(in) {
            @Override public void close() { }
        });
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            boolean module = n.startsWith("META-INF/") && n.endsWith(".kotlin_module");
            if (e.isDirectory() || !(module || n.endsWith(".class") && !n.startsWith("META-INF/"))) continue;
            Path target = out.resolve(n).normalize();
            Files.createDirectories(target.getParent());
            // A class that appears in two jars ends up as the copy written last.
            Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
