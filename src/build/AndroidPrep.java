// Android build steps Maven can't do itself; run by maven-antrun-plugin as `java AndroidPrep.java base target package`.
//  1. Unzip the AARs that maven-dependency-plugin copied to target/aars/{main,test}: classes.jar and libs/*.jar
//     into target/classes resp. target/test-classes (javac and surefire see those).
//  2. Copy each AAR's res/ with the fix-ups Debian's aapt (v1, framework-res API 29) needs.
//  3. aapt package: the app's R.java (final ids), R.txt, the resource apk and the manifest Robolectric reads.
//  4. One R.java per AAR package from its R.txt, with the app's ids.
// Env: AAPT (default aapt), ANDROID_FRAMEWORK_RES (default Debian's framework-res.apk).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidPrep {
    /**
     * Filled by main from aapt's dump of framework-res, with the attr names whose spec lines match
     * the pattern there; copyFixed reads it, so the dump must finish before any copyFixed call.
     */
    static final Set<String> FRAMEWORK_ATTRS = new HashSet<>();
    /**
     * Matches qualifiers ending in -v30 to -v99: values-v31 matches, while values-v29, values-v3
     * and values-v300 do not.
     */
    static final Pattern NEW_API_DIR = Pattern.compile(".*-v(3[0-9]|[4-9][0-9])$");
    /**
     * Three alternatives, each capturing the android: name in its own group: a self-closing attr
     * tag, an item with text-only content, or an inline XML attribute including its leading
     * whitespace.
     */
    static final Pattern ANDROID_ATTR_USE = Pattern.compile(
            "<attr\\s+name=\"android:(\\w+)\"[^>]*/>|<item\\s+name=\"android:(\\w+)\"[^>]*>[^<]*</item>|\\s+android:(\\w+)=\"[^\"]*\"");
    /**
     * Group 1 is the id name; only self-closing or empty id elements match.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * The leading \s* makes the removal also take the indentation and line break before the macro.
     */
    static final Pattern MACRO = Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>([^<]*)</macro>");
    /**
     * Only a body that is a bare number with % or %p matches, e.g. 50%p; 16dp does not.
     */
    static final Pattern DIMEN_PERCENT = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([0-9.]+%p?)\\s*</dimen>");
    /**
     * Matches only the opening tag, so the format strip in copyFixed cannot reach past it.
     */
    static final Pattern ANDROID_ATTR_DECL = Pattern.compile("<attr\\b[^>]*name=\"android:[^\"]+\"[^>]*>");

    public static void main(String[] a) throws Exception {
        // Positional and unchecked: base dir, build output dir, app package; fewer than three
        // arguments throws.
        Path base = Paths.get(a[0]), target = Paths.get(a[1]);
        String pkg = a[2];
        String aapt = System.getenv().getOrDefault("AAPT", "aapt");
        Path framework = Paths.get(System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES",
                "/usr/share/android-framework-res/framework-res.apk"));
        if (!Files.isRegularFile(framework))
            throw new IllegalStateException(framework + " missing: apt-get install -y aapt android-framework-res");
        Path x = target.resolve("aars-x"), out = target.resolve("aapt"), gen = target.resolve("generated-sources/r");
        // Wiped every run, which matters because the R.java step below skips any file that already
        // exists.
        for (Path p : List.of(x, out, gen)) deleteTree(p);
        Files.createDirectories(out);
        Files.createDirectories(gen);

        List<Path> mainAars = new ArrayList<>();
        for (String scope : List.of("main", "test")) {
            Path dir = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            List<Path> aars;
            try (Stream<Path> s = Files.walk(dir)) {
                // Sorted so that the extraction order, and so which jar's class wins when names
                // collide, is the same on every run.
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : aars) {
                // The extraction dir is the AAR's parent relative to the scope dir, separators
                // replaced by underscores: aars/main/a/b/x.aar goes to aars-x/main/a_b.
                Path d = x.resolve(scope).resolve(dir.relativize(aar.getParent()).toString().replace(File.separatorChar, '_'));
                unzip(aar, d, n -> true);
                List<Path> jars = new ArrayList<>(List.of(d.resolve("classes.jar")));
                if (Files.isDirectory(d.resolve("libs")))
                    try (Stream<Path> s = Files.list(d.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
                for (Path j : jars)
                    if (Files.isRegularFile(j))
                        unzip(j, classes, n -> n.endsWith(".class") && !n.startsWith("META-INF/") && !n.equals("module-info.class"));
                // Test AARs only contribute classes; resources and R classes come from main AARs
                // alone.
                if (scope.equals("main")) mainAars.add(d);
            }
        }

        // Output and errors are merged and read fully before waitFor, so the process cannot stall
        // on a full pipe.
        Process dump = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectErrorStream(true).start();
        Matcher fm = Pattern.compile("spec resource 0x0101\\w+ android:attr/(\\w+): flags=0x40000000")
                .matcher(new String(dump.getInputStream().readAllBytes()));
        while (fm.find()) FRAMEWORK_ATTRS.add(fm.group(1));
        // Fewer than 1000 matched names is treated as a failed dump, e.g. output whose format the
        // pattern does not match.
        if (dump.waitFor() != 0 || FRAMEWORK_ATTRS.size() < 1000) throw new IllegalStateException("aapt dump of " + framework + " failed");

        Files.copy(base.resolve("src/main/AndroidManifest.xml"), out.resolve("AndroidManifest.xml"), StandardCopyOption.REPLACE_EXISTING);
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", out.resolve("AndroidManifest.xml").toString(), "-I", framework.toString()));
        // The app's res goes first; aapt gives the leftmost -S dir precedence when names collide.
        if (Files.isDirectory(base.resolve("src/main/res"))) { cmd.add("-S"); cmd.add(base.resolve("src/main/res").toString()); }
        for (Path d : mainAars) {
            if (!Files.isDirectory(d.resolve("res"))) continue;
            Path copy = out.resolve("res").resolve(d.getFileName());
            // Each AAR gets its own fixed copy under out/res, named like its extraction dir.
            copyFixed(d.resolve("res"), copy);
            cmd.add("-S"); cmd.add(copy.toString());
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // --output-text-symbols writes the R.txt read right below.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", out.toString(), "-F", out.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        Map<String, String> ids = new HashMap<>();
        for (String l : Files.readAllLines(out.resolve("R.txt"))) {
            // A line is type, class, name, value, e.g. "int string app_name 0x7f0b0001" gives key
            // "string app_name"; the limit of 4 keeps int[] values like "{ 0x7f010001, 0x7f010002
            // }" whole.
            String[] f = l.split(" ", 4);
            ids.put(f[1] + " " + f[2], f[3]);
        }
        int packages = 0;
        for (Path d : mainAars) {
            Path rtxt = d.resolve("R.txt");
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(d.resolve("AndroidManifest.xml")));
            // Skipped without R.txt or a package attribute, or when the package is the app's own,
            // whose R.java aapt already wrote.
            if (!Files.isRegularFile(rtxt) || !m.find() || m.group(1).equals(pkg)) continue;
            // TreeMap orders the nested classes by type name, keeping output stable.
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String l : Files.readAllLines(rtxt)) {
                String[] f = l.split(" ", 4);
                if (f.length < 4) continue;
                // Names and types come from the AAR's R.txt, values from the app's final ids; a
                // name absent there gets 0, or { } for int[].
                String v = ids.getOrDefault(f[1] + " " + f[2], f[0].equals("int[]") ? "{ }" : "0");
                types.computeIfAbsent(f[1], k -> new StringBuilder()).append("    public static final ")
                        .append(f[0]).append(' ').append(f[2]).append(" = ").append(v).append(";\n");
            }
            Path rj = gen.resolve(m.group(1).replace('.', '/')).resolve("R.java");
            // When two AARs share a package, the first in mainAars order writes the file and later
            // ones are skipped.
            if (types.isEmpty() || Files.exists(rj)) continue;
            StringBuilder java = new StringBuilder("package " + m.group(1) + ";\n\npublic final class R {\n");
            types.forEach((t, body) -> java.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
            Files.createDirectories(rj.getParent());
            Files.writeString(rj, java.append("}\n"));
            packages++;
        }
        System.out.println("AndroidPrep: " + mainAars.size() + " AARs, R.java for the app and " + packages + " AAR packages");
    }

    /** Copies an AAR's res/ so that aapt v1 with the API-29 framework-res compiles it. */
    static void copyFixed(Path res, Path copy) throws IOException {
        // Macros from every file are collected first and substituted in the second loop, so a
        // reference may come before its definition.
        Map<String, String> macros = new HashMap<>();
        // All XML stays in memory until macros are known; insertion order fixes the write order.
        Map<Path, String> files = new LinkedHashMap<>();
        try (Stream<Path> dirs = Files.list(res)) {
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                String kind = dir.getFileName().toString();
                if (NEW_API_DIR.matcher(kind).matches()) continue;                    // API 30+ only resources
                try (Stream<Path> fs = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) fs::iterator) {
                        // Mirrors the path under res: res/values/values.xml becomes
                        // copy/values/values.xml.
                        Path dst = copy.resolve(res.relativize(f).toString());
                        Files.createDirectories(dst.getParent());
                        // Non-XML files such as images are copied unchanged.
                        if (!f.toString().endsWith(".xml")) { Files.copy(f, dst); continue; }
                        String s = Files.readString(f);
                        Matcher m = MACRO.matcher(s);                                  // <macro>: inlined below
                        while (m.find()) macros.put(m.group(1), m.group(2).trim());
                        s = MACRO.matcher(s).replaceAll("");
                        s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
                        m = ANDROID_ATTR_USE.matcher(s);                               // android: attrs newer than API 29
                        StringBuilder kept = new StringBuilder();
                        while (m.find()) {
                            // Exactly one group is non-null per match, the one of the alternative
                            // that hit.
                            String at = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
                            // An unknown name removes the whole match; quoteReplacement keeps a $
                            // or backslash in kept text literal.
                            m.appendReplacement(kept, Matcher.quoteReplacement(FRAMEWORK_ATTRS.contains(at) ? m.group() : ""));
                        }
                        s = m.appendTail(kept).toString();
                        if (kind.startsWith("layout") || kind.startsWith("menu") || kind.startsWith("xml"))
                            s = s.replace("=\"@id/", "=\"@+id/");                     // forward references
                        // <dimen name="w">50%</dimen> becomes <item name="w" type="dimen"
                        // format="fraction">50%</item>.
                        s = DIMEN_PERCENT.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                        m = ANDROID_ATTR_DECL.matcher(s);                              // format= re-declares an android: attr
                        StringBuilder sb = new StringBuilder();
                        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                        files.put(dst, m.appendTail(sb).toString());
                    }
                }
            }
        }
        Pattern use = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
        for (Map.Entry<Path, String> e : files.entrySet()) {
            Matcher m = use.matcher(e.getValue());
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            Files.writeString(e.getKey(), m.appendTail(sb).toString());
        }
    }

    static void unzip(Path zip, Path dest, java.util.function.Predicate<String> want) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !want.test(e.getName())) continue;
                // Names that normalize outside dest, such as ../x, fail the check below and are
                // skipped.
                Path f = dest.resolve(e.getName()).normalize();
                if (!f.startsWith(dest)) continue;
                Files.createDirectories(f.getParent());
                // Overwrites, so a later jar replaces an earlier class of the same name.
                Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parent directory, so each directory is
            // empty when deleted.
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
