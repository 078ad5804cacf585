/*
 * Turns the AAR archives in the build folder into inputs that aapt and the tests can use, in a
 * fixed order. First main unpacks every archive: it fills the shared class folder and one res
 * folder per archive, and collects the manifest packages that need R classes. Then fixForAapt1
 * rewrites the unpacked XML in place, and frameworkExtras builds a small apk of framework
 * declarations. Only after that does main call aapt over the app's res and all the AAR folders.
 * run executes each aapt call and throws on failure, which stops main before the properties file
 * is written.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (exec-maven-plugin, with android-all on the class path).
 * Unpacks the AARs copied to target/aars (classes into target/classes, res into target/aar-res), runs
 * Debian's aapt to make R for the app and its libraries and the resource apk, and writes the config that
 * Robolectric reads. Usage: java -cp CLASSPATH build/Prepare.java BASEDIR BUILD_DIR
 */
public class Prepare {
    /**
     * Linked with -I by main, and dumped by frameworkExtras to learn which framework resources it
     * already declares.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Resource types whose android.R inner classes frameworkExtras scans. Style is the only one
     * whose field names are turned back into dotted names.
     */
    static final String[] TYPES = {"attr", "color", "dimen", "id", "integer", "string", "bool", "style"};

    public static void main(String[] args) throws Exception {
        // args[0] is the project folder that holds src/main, and args[1] is the build output
        // folder. Both are made absolute, so the manifest and apk paths written into the
        // properties file at the end do not depend on the working directory.
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path out = Paths.get(args[1]).toAbsolutePath();
        Path classes = out.resolve("classes");
        Path aarRes = out.resolve("aar-res");
        Path rDir = out.resolve("generated-sources/r");
        Files.createDirectories(classes);
        Files.createDirectories(rDir);
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<Path> aars;
        // Sorting fixes the order. A class present in two archives ends up as the copy from the
        // later one, since every copy replaces the file, and the AAR res folders reach aapt in the
        // same order.
        try (Stream<Path> s = Files.list(out.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // For example, foo.aar gives the folder aar-res/foo.
            String name = aar.getFileName().toString().replace(".aar", "");
            Path res = aarRes.resolve(name);
            boolean hasR = false;
            String pkg = null;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String n = entry.getName();
                    if (entry.isDirectory()) continue;
                    // The main classes.jar and any jars bundled under libs/ are all merged into
                    // the same class folder.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unpackJar(zip.getInputStream(entry), classes);
                    } else if (n.startsWith("res/")) {
                        // The entry name keeps its res/ prefix, so files land in
                        // aar-res/<name>/res/..., which is the folder checked after the loop.
                        Path target = res.resolve(n);
                        Files.createDirectories(target.getParent());
                        Files.copy(zip.getInputStream(entry), target,
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    } else if (n.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
                        // Takes the first package attribute found in the manifest text. If there
                        // is none, pkg stays null and the archive gets no R class of its own.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        // An empty R.txt means the library declares no resources, so no R class is
                        // generated for its package.
                        hasR = zip.getInputStream(entry).readAllBytes().length > 0;
                    }
                }
            }
            // Only archives that actually contained res/ files add a -S folder.
            if (Files.isDirectory(res.resolve("res"))) {
                resDirs.add(res.resolve("res").toString());
            }
            // A package is added once even when several archives share it, because each entry of
            // --extra-packages makes aapt write one more R class.
            if (hasR && pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }
        // Must run after every archive is unpacked, since a macro defined in one archive's XML may
        // be used in another's. It must also run before aapt reads the files.
        fixForAapt1(aarRes);
        Path extra = frameworkExtras(out);
        Path apk = out.resolve("resources.apk");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // -m puts R.java under package folders in -J, and -f overwrites an existing apk.
        // --auto-add-overlay lets the AAR folders add resources that the app's own res lacks. With
        // several -S folders aapt takes the first match from left to right, so the app's res wins
        // over any AAR's.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-J", rDir.toString(), "-F", apk.toString(),
                "-I", FRAMEWORK, "-I", extra.toString(), "-S", base.resolve("src/main/res").toString()));
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        // Packages are joined with colons, for example a:b. With no packages the argument is an
        // empty string.
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            cmd.add("-A");
            cmd.add(assets.toString());
        }
        // run throws when the link fails, so no properties file is written for a broken resource
        // build.
        run(cmd);
        // Written under classes so the file is found as a class-path resource at this fixed
        // location. The custom package names the R package that the app's classes import.
        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.bs.applock\n");
    }

    /**
     * Copies every file of one jar into the class folder. Files.copy on a ZipInputStream reads
     * only to the end of the current entry, so each target gets just that entry's bytes. Jar
     * metadata under META-INF and module-info.class files are never copied.
     */
    static void unpackJar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || n.startsWith("META-INF/") || n.endsWith("module-info.class")) continue;
                Path target = classes.resolve(n);
                Files.createDirectories(target.getParent());
                Files.copy(jar, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Rewrites the forms that only aapt2 reads into forms of the same meaning that aapt 1 reads. */
    static void fixForAapt1(Path aarRes) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(aarRes)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // Definitions are gathered from all files before any file is rewritten, so a use can be
        // replaced whichever file its definition sits in. A name defined twice keeps the last
        // value read.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        Pattern macroUse = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Path f : files) {
            String text = Files.readString(f);
            // Definitions are dropped from the output, so only the substituted values remain.
            String fixed = macro.matcher(text).replaceAll("");
            // Each round replaces one level of macros. For example, @macro/a whose value is
            // @macro/b needs two rounds. A chain deeper than five levels keeps its @macro/ text.
            for (int i = 0; i < 5 && fixed.contains("@macro/"); i++) {
                fixed = macroUse.matcher(fixed).replaceAll(r -> Matcher.quoteReplacement(macros.get(r.group(1))));
            }
            // id elements become item elements of type id. A percentage dimen such as 50% becomes
            // an item of type dimen. The format attribute is dropped from attr elements that name
            // an android: attribute, whichever order format and name come in.
            fixed = fixed.replaceAll("<id name=", "<item type=\"id\" name=").replace("</id>", "</item>")
                    .replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            // Covers every layout folder, including qualified ones such as layout-land. @+id
            // declares the id where it is used, so a layout can refer to an id that no values file
            // declares.
            if (f.getParent().getFileName().toString().startsWith("layout")) {
                fixed = fixed.replace("\"@id/", "\"@+id/");
            }
            // Files that did not change are not rewritten.
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
    }

    /**
     * Declares, in a small package named "android", the framework resources of android-all that the
     * older framework-res.apk lacks, each with its real id, so that aapt can link the AARs' res.
     */
    static Path frameworkExtras(Path out) throws Exception {
        Set<String> known = new HashSet<>();
        // Only stdout is read. Error output is discarded, so it cannot fill a pipe.
        Process dump = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Captures type and name from each spec line of the dump. Dots become underscores so the
        // key matches the field name in android.R; for example, style/Theme.Holo becomes
        // style/Theme_Holo.
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/(\\S+):");
        for (String line : new String(dump.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
            Matcher m = spec.matcher(line);
            if (m.find()) known.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
        }
        // The output is read to the end before waiting, so the process never blocks on a full
        // pipe. Its exit code is not checked.
        dump.waitFor();
        StringBuilder values = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String type : TYPES) {
            // android.R comes from android-all on the class path. getFields returns its public
            // fields.
            Field[] fields = Class.forName("android.R$" + type).getFields();
            // A few newer ids sit in a type of their own (flagged resources): those are left out.
            int typeId = fields.length == 0 ? 0 : (fields[0].getInt(null) >> 16) & 0xff;
            for (Field field : fields) {
                // Only static int fields are resource ids. Anything else is skipped.
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) continue;
                // Resources that framework-res.apk already declares are not declared again.
                if (known.contains(type + "/" + field.getName())) continue;
                if (((field.getInt(null) >> 16) & 0xff) != typeId) continue;
                // R field names use underscores where style names have dots, so styles get their
                // dots back.
                String name = type.equals("style") ? field.getName().replace('_', '.') : field.getName();
                // Eight hex digits; for example, 16842752 becomes 0x01010000.
                String id = String.format("0x%08x", field.getInt(null));
                // The public element pins the name to the same id it has in android-all. The
                // element after it gives the resource a placeholder value of its type, because a
                // public declaration also needs a definition to link.
                values.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", type, name, id));
                switch (type) {
                    case "attr": values.append("  <attr name=\"").append(name).append("\"/>\n"); break;
                    case "color": values.append("  <color name=\"").append(name).append("\">#000000</color>\n"); break;
                    case "dimen": values.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                    case "style": values.append("  <style name=\"").append(name).append("\"/>\n"); break;
                    case "string": values.append("  <string name=\"").append(name).append("\"></string>\n"); break;
                    // id, integer and bool are written as generic items: empty for id, false for
                    // bool and 0 for integer.
                    default: values.append(String.format("  <item type=\"%s\" name=\"%s\">%s</item>\n", type, name,
                            type.equals("id") ? "" : type.equals("bool") ? "false" : "0"));
                }
            }
        }
        values.append("</resources>\n");
        Path dir = out.resolve("framework-extra");
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/public.xml"), values.toString());
        // The package android makes the declared names resolve as @android: references once main
        // links against the apk.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = dir.resolve("extra.apk");
        // -x makes aapt create extending, non-application ids, which matches the framework ids
        // pinned in public.xml.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    static void run(List<String> cmd) throws Exception {
        // Error output is merged into the same stream, and all of it is read before waitFor, so
        // aapt cannot stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // Known noise is dropped line by line. Everything else, errors included, is printed before
        // the exit code is checked.
        for (String line : output.split("\n")) {
            if (!line.isBlank() && !line.contains("libandroidfw") && !line.startsWith("ResourceType W")
                    && !line.contains("Package not found for resource") && !line.contains("no default translation")) System.out.println(line);
        }
        // The message carries the exit code and the full command line.
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + "): " + String.join(" ", cmd));
    }
}
