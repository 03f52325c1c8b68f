// Build step run by Maven (exec-maven-plugin, generate-sources) with `java build/AndroidBuild.java
// <framework-res.apk>`: puts the classes of the AARs that Maven copied to target/aars (and
// target/test-aars) on the class path, packages src/main/res with the AARs' resources through
// Debian's aapt v1 into target/resources.ap_, writes each library's R class from its R.txt with
// the merged ids, and tells Robolectric where the package is.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Every path resolves against the working directory, so the step must start in the folder that
 * holds pom.xml and src.
 */
public class AndroidBuild {
    static final Path TARGET = Paths.get("target").toAbsolutePath();
    static final Path MAIN = Paths.get("src/main").toAbsolutePath();

    public static void main(String[] args) throws Exception {
        // The single argument is the framework resource package that aapt links against with -I.
        String frameworkRes = args[0];
        Path apk = TARGET.resolve("resources.ap_");
        List<Path> aars = list(TARGET.resolve("aars"));
        // The up-to-date check skips all work when resources.ap_ is newer than every input
        // newestInput walks. Because the package is moved into place last, a run that fails
        // partway leaves the old timestamp, and the next run redoes everything.
        if (Files.exists(apk) && Files.getLastModifiedTime(apk).toMillis() > newestInput(aars)) return;

        // Classes go straight into the class output folders, so they sit on the compile and test
        // class paths. A file of the same name from a later AAR, in list's sorted order,
        // overwrites an earlier one.
        for (Path aar : aars) unpackClasses(aar, TARGET.resolve("classes"));
        for (Path aar : list(TARGET.resolve("test-aars"))) unpackClasses(aar, TARGET.resolve("test-classes"));

        Path libRes = TARGET.resolve("aar-res");
        // aar-res must be emptied first, because unpackResources copies without REPLACE_EXISTING
        // and would throw on files left from an earlier run.
        deleteTree(libRes);
        Map<String, String> macros = new HashMap<>();
        List<Path> resDirs = new ArrayList<>();
        // Keyed by manifest package in AAR order, so several AARs sharing a package feed one R
        // class. An AAR lacking R.txt or a package attribute gets no R class.
        Map<String, List<Path>> symbolFiles = new LinkedHashMap<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = libRes.resolve(name);
            String pkg = unpackResources(aar, dir);
            if (Files.exists(dir.resolve("R.txt")) && pkg != null) symbolFiles.computeIfAbsent(pkg, k -> new ArrayList<>()).add(dir.resolve("R.txt"));
            // Macros from every library are gathered before any file is rewritten, since one
            // library may use a macro that another defines.
            if (Files.isDirectory(dir.resolve("res"))) { resDirs.add(dir.resolve("res")); collectMacros(dir.resolve("res"), macros); }
        }
        // A TreeSet keeps ids.xml sorted and free of duplicates, so the same inputs always give
        // the same file.
        Set<String> ids = new TreeSet<>();
        // Each rewrite pass adds the ids that library references; the app's own res is only
        // scanned, never changed.
        for (Path res : resDirs) rewrite(res, macros, ids);
        collectIds(MAIN.resolve("res"), ids);
        // The declared ids go into an extra folder added last. For example,
        // android:layout_below="@id/title" in any file yields <item type="id" name="title"/> here.
        Path idRes = libRes.resolve("_ids/res/values");
        Files.createDirectories(idRes);
        StringBuilder idXml = new StringBuilder("<resources>\n");
        for (String id : ids) idXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idRes.resolve("ids.xml"), idXml.append("</resources>\n"));
        resDirs.add(libRes.resolve("_ids/res"));

        // aapt v1 gives the leftmost -S folder precedence, so the app's res, listed first, wins
        // over a library resource of the same name. --auto-add-overlay lets later folders add
        // names the first one lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "-M", MAIN.resolve("AndroidManifest.xml").toString(), "-I", frameworkRes,
            "-S", MAIN.resolve("res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(MAIN.resolve("assets"))) { cmd.add("-A"); cmd.add(MAIN.resolve("assets").toString()); }
        // The R.java that -J requires lands in aapt-r, which this step does not read. The ids come
        // from the R.txt that --output-text-symbols writes into target.
        Path scratch = TARGET.resolve("aapt-r");
        Files.createDirectories(scratch);
        // aapt writes to a .tmp file, so a failed run never replaces the previous package.
        cmd.addAll(List.of("-J", scratch.toString(), "--output-text-symbols", TARGET.toString(), "-F", apk + ".tmp"));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the step before any R class or config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // target/R.txt is the symbol file aapt just wrote, holding the final merged values.
        writeLibraryR(TARGET.resolve("R.txt"), symbolFiles, TARGET.resolve("generated-sources/r"));
        // Robolectric reads this properties file from the test class path to find the binary
        // resources, the manifest and the package whose R it uses.
        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest="
            + MAIN.resolve("AndroidManifest.xml") + "\nandroid_custom_package=tv.quavetra.player\n");
        Files.move(Paths.get(apk + ".tmp"), apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        // A missing folder counts as no AARs. Sorting fixes the order of unpacking and merging
        // from run to run.
        try (Stream<Path> s = Files.list(dir)) { return s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
    }

    /**
     * Returns the latest modification time, in milliseconds, over every file and folder under the
     * listed roots and each AAR. Missing roots are skipped, and 0 comes back when none exists.
     */
    static long newestInput(List<Path> aars) throws IOException {
        long newest = 0;
        List<Path> roots = new ArrayList<>(List.of(MAIN.resolve("res"), MAIN.resolve("assets"),
            MAIN.resolve("AndroidManifest.xml"), Paths.get("pom.xml"), Paths.get("build/AndroidBuild.java")));
        roots.addAll(aars);
        for (Path root : roots) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path f : (Iterable<Path>) s::iterator) newest = Math.max(newest, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return newest;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts each child before its parent, so every directory is already
            // empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }

    /** classes.jar and libs/*.jar of an AAR, unpacked; META-INF kept only for Kotlin module files. */
    static void unpackClasses(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (!n.equals("classes.jar") && !(n.startsWith("libs/") && n.endsWith(".jar"))) continue;
                // A jar nested in the AAR can't be opened as a ZipFile, so it is streamed and its
                // entries are copied one at a time.
                try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                    for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                        String cn = c.getName();
                        if (c.isDirectory() || cn.equals("module-info.class")) continue;
                        // .kotlin_module files are kept because the Kotlin compiler reads them
                        // from the class path to find a library's top-level declarations.
                        if (cn.startsWith("META-INF/") && !cn.endsWith(".kotlin_module")) continue;
                        Path f = out.resolve(cn);
                        Files.createDirectories(f.getParent());
                        // Copying from a ZipInputStream reads only up to the end of the current
                        // entry, so the loop can go on to the next one.
                        Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Finds an API-level qualifier in a folder name: values-v31 gives 31 and drawable-night-v30
     * gives 30. (-|$) requires the digits to end a qualifier.
     */
    static final Pattern VERSIONED = Pattern.compile("-v(\\d+)(-|$)");

    /** Unpacks res/ (less folders for API 30 and up) and R.txt; returns the manifest's package. */
    static String unpackResources(Path aar, Path dir) throws IOException {
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("AndroidManifest.xml")) {
                    String m = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                    // A plain regex over the manifest text; when no package attribute is found,
                    // pkg stays null.
                    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                    if (pm.find()) pkg = pm.group(1);
                    continue;
                }
                if (!n.equals("R.txt") && !n.startsWith("res/")) continue;
                if (n.startsWith("res/")) {
                    // The second path segment is the folder under res; for
                    // res/values-v31/values-v31.xml it is values-v31, whose 31 meets the cut-off,
                    // so the file is skipped.
                    Matcher v = VERSIONED.matcher(n.split("/")[1]);
                    if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                }
                Path f = dir.resolve(n);
                Files.createDirectories(f.getParent());
                try (InputStream in = zip.getInputStream(e)) { Files.copy(in, f); }
            }
        }
        return pkg;
    }

    static List<Path> xmlFiles(Path res) throws IOException {
        if (!Files.isDirectory(res)) return List.of();
        // The walk goes to every depth, so all .xml files count, layouts and drawables as well as
        // values.
        try (Stream<Path> s = Files.walk(res)) { return s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
    }

    /**
     * Matches single-element macros whose text contains no '<'. The leading whitespace is part of
     * the match, so removing a definition also removes its indentation.
     */
    static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            // Only values* folders are read. A later definition of the same name overwrites the
            // earlier one in the shared map, so the last AAR in sorted order wins.
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern ID_REF = Pattern.compile("\"@id/([A-Za-z0-9_.]+)\"|>@id/([A-Za-z0-9_.]+)<");
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    /**
     * The name may follow other attributes, and the body either self-closes or runs to the first
     * </attr>.
     */
    static final Pattern ATTR_NAME = Pattern.compile("<attr[^>]*name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

    /** Turns the aapt2-only forms that the AARs use into forms aapt v1 reads. */
    static void rewrite(Path res, Map<String, String> macros, Set<String> ids) throws IOException {
        for (Path f : xmlFiles(res)) {
            String s = Files.readString(f), o = s;
            // Definitions are removed first, since aapt v1 has no <macro> element.
            s = MACRO.matcher(s).replaceAll("");
            // Up to five passes resolve macros that expand to other macros; @macro/a → @macro/b →
            // 4dp takes two. An undefined name becomes @null.
            for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                // quoteReplacement copies any $ or \ in a macro value literally.
                s = MACRO_REF.matcher(s).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
            }
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // The format is dropped only on android: attributes, whether it stands after or before
            // the name; a library's own attributes keep theirs.
            s = s.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
            s = s.replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
            // A percentage dimen such as 50% becomes a fraction item with the same text.
            s = s.replaceAll("<dimen name=\"([^\"]+)\">([0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // android:lStar goes in all three forms: a styleable attribute declaration, an XML
            // attribute, and a style item.
            s = s.replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
            s = s.replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
            s = s.replaceAll("\\s*<item name=\"android:lStar\">[^<]*</item>", "");
            s = dedupeStyleableAttrs(s);
            // Ids are taken from the rewritten text, so an @id reached only through a macro is
            // declared too.
            addIds(s, ids);
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static void collectIds(Path res, Set<String> ids) throws IOException {
        for (Path f : xmlFiles(res)) addIds(Files.readString(f), ids);
    }

    /** Every @id/x that [xml] names, so aapt v1 sees each declared before it is used. */
    static void addIds(String xml, Set<String> ids) {
        Matcher m = ID_REF.matcher(xml);
        while (m.find()) ids.add(m.group(1) != null ? m.group(1) : m.group(2));
    }

    /**
     * In each declare-styleable, keeps the first <attr> of each name and drops later ones; two
     * <attr name="android:color"/> leave one. Text outside styleables is untouched.
     */
    static String dedupeStyleableAttrs(String s) {
        if (!s.contains("<declare-styleable")) return s;
        Matcher m = STYLEABLE.matcher(s);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            Set<String> seen = new HashSet<>();
            // seen.add is false for a repeated name, and that match becomes empty text.
            Matcher a = ATTR_NAME.matcher(m.group(2));
            StringBuilder body = new StringBuilder();
            while (a.find()) a.appendReplacement(body, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
            a.appendTail(body);
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Each library's R: the symbols of its own R.txt with the values of the merged one. */
    static void writeLibraryR(Path merged, Map<String, List<Path>> libs, Path out) throws IOException {
        // Lines read "type class name value", as in "int id title 0x7f0a0001". The split limit of
        // 4 keeps an int[] value such as "{ a, b }" whole.
        Map<String, String> values = new HashMap<>();
        for (String line : Files.readAllLines(merged)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], p[3]);
        }
        for (Map.Entry<String, List<Path>> lib : libs.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            // Keeps the first line for each class and name across a package's R.txt files, so a
            // symbol shared by two AARs appears once.
            Set<String> done = new HashSet<>();
            List<String> lines = new ArrayList<>();
            for (Path txt : lib.getValue()) lines.addAll(Files.readAllLines(txt));
            for (String line : lines) {
                String[] p = line.split(" ", 4);
                if (p.length < 4 || !done.add(p[1] + " " + p[2])) continue;
                String v = values.get(p[1] + " " + p[2]);
                // rewrite removed android:lStar, so the merged file lacks names such as
                // X_android_lStar; the value of X_lStar is used when present.
                if (v == null && p[2].endsWith("_android_lStar")) v = values.get(p[1] + " " + p[2].replace("_android_lStar", "_lStar"));
                // A symbol missing from the merged file still compiles, taking an empty array or
                // 0.
                if (v == null) v = p[0].equals("int[]") ? "{ }" : "0";
                // TreeMap sorts the nested classes by type, while fields keep R.txt order.
                types.computeIfAbsent(p[1], k -> new StringBuilder())
                    .append("    public static final ").append(p[0]).append(' ').append(p[2]).append(" = ")
                    .append(p[0].equals("int[]") ? "new int[] " : "").append(v).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
                java.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            // A package a.b gets the file a/b/R.java under generated-sources/r.
            Path f = out.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, java.append("}\n"));
        }
    }
}
