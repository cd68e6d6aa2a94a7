import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * The library side of the resource package, in two steps around the one aapt run.
 * "res AARS OUT FRAMEWORK_RES APP_RES": copies the res/ folder of each AAR in AARS into OUT/NAME/res,
 * rewritten where Debian's aapt (framework of API 29) cannot read it as shipped, keeps each AAR's
 * manifest package and R.txt beside it (each AAR once: OUT/NAME.package is the stamp), gives every
 * attribute an id in name order (OUT/public/res/values/public.xml, as aapt2 numbers them, so that
 * styleable indexes agree with the code's) and writes OUT/aapt.properties (aar.res.args: the -S options).
 * "r AARS OUT R_TXT GEN": writes an R class into GEN for the app (package com.umiteam.app) and for each
 * AAR's package, with the fields of the AAR's R.txt and the ids aapt gave them (R_TXT).
 */
public class AarResources {
    static final Pattern ID = Pattern.compile("<id(\\s[^>]*?)/>");
    static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">([^<]*)</macro>");
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr ([^>]*?)name=\"android:(\\w+)\"([^>]*?)/>");
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>");
    static final Pattern ATTR_NAME = Pattern.compile("<attr [^>]*?name=\"(\\w+)\"");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern API = Pattern.compile("-v(\\d+)$");

    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[2]);
        Files.createDirectories(out);
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(Paths.get(args[1]))) try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(args[1]), "*.aar")) {
            dir.forEach(aars::add);
        }
        Collections.sort(aars);
        if (args[0].equals("res")) resources(aars, out, args[3], Paths.get(args[4]));
        else rClasses(aars, out, Paths.get(args[3]), Paths.get(args[4]));
    }

    static void resources(List<Path> aars, Path out, String frameworkRes, Path appRes) throws IOException {
        Set<String> frameworkAttrs = new HashSet<>();
        StringBuilder dirs = new StringBuilder();
        Set<String> attrs = new TreeSet<>();
        List<Path> resDirs = new ArrayList<>(List.of(appRes));
        for (Path aar : aars) {
            String name = name(aar);
            Path target = out.resolve(name);
            if (!Files.exists(out.resolve(name + ".package"))) {
                if (frameworkAttrs.isEmpty()) frameworkAttrs.addAll(frameworkAttrs(frameworkRes));
                copy(aar, target, out, frameworkAttrs);
            }
            if (!Files.isDirectory(target.resolve("res"))) continue;
            dirs.append(" -S ").append(target.resolve("res"));
            resDirs.add(target.resolve("res"));
        }
        for (Path res : resDirs) {
            try (DirectoryStream<Path> folders = Files.newDirectoryStream(res, "values*")) {
                for (Path folder : folders) try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.xml")) {
                    for (Path file : files) {
                        Matcher m = ATTR_NAME.matcher(Files.readString(file));
                        while (m.find()) attrs.add(m.group(1));
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder("<resources>\n");
        int id = 0x7f010000;
        for (String attr : attrs) pub.append(String.format("    <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", attr, id++));
        Path publicXml = out.resolve("public/res/values/public.xml");
        writeIfChanged(publicXml, pub.append("</resources>\n").toString());
        writeIfChanged(out.resolve("aapt.properties"), "aar.res.args=-S " + out.resolve("public/res") + dirs + "\n");
    }

    static Set<String> frameworkAttrs(String frameworkRes) throws IOException {
        Process aapt = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        Matcher m = Pattern.compile(" android:attr/(\\w+):").matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        return attrs;
    }

    /** Unzips res/ of [aar] into [target], applies the rewrites, and keeps its R.txt and manifest package in [out]. */
    static void copy(Path aar, Path target, Path out, Set<String> frameworkAttrs) throws IOException {
        Map<String, byte[]> files = new TreeMap<>();
        String pkg = "";
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String n = e.getName();
                if (n.equals("AndroidManifest.xml")) {
                    Matcher m = PACKAGE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) pkg = m.group(1);
                } else if (n.equals("R.txt")) {
                    Files.write(out.resolve(name(aar) + ".R.txt"), zip.readAllBytes());
                } else if (n.startsWith("res/") && !e.isDirectory() && !newerApi(n)) {
                    files.put(n, zip.readAllBytes());
                }
            }
        }
        // A <macro> stands for its value wherever the library writes @macro/NAME.
        Map<String, String> macros = new HashMap<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            if (!f.getKey().startsWith("res/values")) continue;
            Matcher m = MACRO.matcher(new String(f.getValue(), StandardCharsets.UTF_8));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            String n = f.getKey();
            byte[] bytes = f.getValue();
            if (n.endsWith(".xml")) bytes = rewrite(n, new String(bytes, StandardCharsets.UTF_8), macros, frameworkAttrs).getBytes(StandardCharsets.UTF_8);
            Path p = target.resolve(n);
            Files.createDirectories(p.getParent());
            Files.write(p, bytes);
        }
        Files.write(out.resolve(name(aar) + ".package"), pkg.getBytes(StandardCharsets.UTF_8));
    }

    /** A folder for API 30 or newer: its values name framework attributes and colours API 29 lacks. */
    static boolean newerApi(String entry) {
        String[] parts = entry.split("/");
        if (parts.length < 3) return false;
        Matcher m = API.matcher(parts[1]);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    static String rewrite(String name, String text, Map<String, String> macros, Set<String> frameworkAttrs) {
        if (name.startsWith("res/values")) {
            text = ID.matcher(text).replaceAll("<item type=\"id\"$1/>");
            text = MACRO.matcher(text).replaceAll("");
            text = FRACTION_DIMEN.matcher(text).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
            // An android attribute is only named in a styleable, never given a format; one the
            // framework lacks becomes the library's own attribute under the same field name.
            Matcher m = ANDROID_ATTR.matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String attr = m.group(2);
                String replacement = frameworkAttrs.contains(attr) ? "<attr name=\"android:" + attr + "\"/>" : "<attr name=\"android_" + attr + "\" format=\"float\"/>";
                m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(sb);
            text = sb.toString();
        } else if (name.startsWith("res/layout")) {
            // aapt reads a layout in one pass: an id named before the view that defines it must be created there.
            text = text.replace("\"@id/", "\"@+id/");
        }
        for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
            for (Map.Entry<String, String> macro : macros.entrySet()) text = text.replace("@macro/" + macro.getKey(), macro.getValue());
        }
        return text;
    }

    static void rClasses(List<Path> aars, Path out, Path rTxt, Path gen) throws IOException {
        // "type name" -> the rest of aapt's line: the value, or { ids } for a styleable array.
        Map<String, String[]> ids = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) ids.put(f[1] + " " + f[2], new String[]{f[0], f[3]});
        }
        Map<String, Set<String>> packages = new TreeMap<>();
        packages.put("com.umiteam.app", ids.keySet());
        for (Path aar : aars) {
            Path symbols = out.resolve(name(aar) + ".R.txt"), stamp = out.resolve(name(aar) + ".package");
            if (!Files.exists(symbols) || !Files.exists(stamp)) continue;
            Set<String> names = packages.computeIfAbsent(Files.readString(stamp).trim(), k -> new TreeSet<>());
            for (String line : Files.readAllLines(symbols)) {
                String[] f = line.split(" ", 4);
                // A symbol of another version of a dependency, or of a folder left out, has no id here.
                if (f.length == 4 && ids.containsKey(f[1] + " " + f[2])) names.add(f[1] + " " + f[2]);
            }
        }
        for (Map.Entry<String, Set<String>> p : packages.entrySet()) {
            if (p.getKey().isEmpty() || p.getValue().isEmpty()) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String key : p.getValue()) {
                String[] value = ids.get(key);
                String field = key.substring(key.indexOf(' ') + 1);
                types.computeIfAbsent(key.substring(0, key.indexOf(' ')), k -> new StringBuilder())
                    .append("        public static final ").append(value[0]).append(' ').append(field).append(" = ")
                    .append(value[1]).append(";\n");
            }
            StringBuilder src = new StringBuilder("/* Made by build/AarResources.java from aapt's symbols. */\npackage ")
                .append(p.getKey()).append(";\n\npublic final class R {\n");
            types.forEach((type, fields) -> src.append("    public static final class ").append(type).append(" {\n").append(fields).append("    }\n"));
            Path file = gen.resolve(p.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src.append("}\n"));
        }
        Files.writeString(out.resolve("R.stamp"), "");
    }

    static String name(Path aar) {
        return aar.getFileName().toString().replaceFirst("\\.aar$", "");
    }

    static void writeIfChanged(Path file, String text) throws IOException {
        if (Files.exists(file) && Files.readString(file).equals(text)) return;
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
