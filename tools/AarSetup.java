/*
 * Prepares Android library dependencies for a plain Maven build. main turns the argument lists
 * into ordered sets and unpacks each compile AAR through unpack, which passes its jars to
 * copyClasses, while collecting resource folders and manifest packages; one aapt run then gets
 * them all. Every path but the repository is relative to the working directory, so it runs from
 * the project root. A stamp file makes each AAR unpack only once, so reruns mostly redo aapt.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step (run by exec-maven-plugin): unpacks each AAR under target/aar/<group>/<artifact>-<version>,
 * copies its classes into target/classes (test-only AARs: target/test-classes) and runs Debian's aapt
 * once over the app's res and the support libraries' res, writing R.java and the resource apk.
 * Arguments: local repository, compile AAR paths, test AAR paths (both path-separator lists).
 */
public class AarSetup {
    public static void main(String[] args) throws Exception {
        Path repo = Path.of(args[0]).toAbsolutePath();
        Set<String> compile = split(args.length > 1 ? args[1] : "");
        Set<String> test = split(args.length > 2 ? args[2] : "");
        // An AAR listed for both compile and test is unpacked only once, into target/classes.
        test.removeAll(compile);

        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        resDirs.add("src/main/res");
        for (String aar : compile) {
            Path dir = unpack(repo, Path.of(aar), "target/classes");
            String group = repo.relativize(Path.of(aar).getParent().getParent().getParent()).toString();
            // androidx and Play services res clash with the support library's attrs: classes only.
            if (group.startsWith("androidx") || group.startsWith("com" + File.separator + "google")) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) resDirs.add(res.toString());
            Path rTxt = dir.resolve("R.txt");
            // A non-empty R.txt means the library declares resources, so the first package
            // attribute of its manifest goes to --extra-packages and aapt writes an R class there
            // too.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        for (String aar : test) unpack(repo, Path.of(aar), "target/test-classes");

        // Classes are already unpacked by now, so a project without a manifest still builds on.
        if (!Files.exists(Path.of("src/main/AndroidManifest.xml"))) {
            System.out.println("AarSetup: no manifest yet, aapt skipped");
            return;
        }
        Files.createDirectories(Path.of("target/generated-sources/r"));
        Files.createDirectories(Path.of("target/android"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/generated-sources/r",
                "-F", "target/android/resources.ap_"));
        // aapt takes the first match among -S folders, so the app's own res, added first, wins
        // over same-named library resources.
        for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
        if (Files.isDirectory(Path.of("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        // With inheritIO aapt's messages appear in the build log; a non-zero exit aborts the
        // build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    private static Set<String> split(String list) {
        Set<String> set = new LinkedHashSet<>();
        // An empty argument splits into one empty string, which isBlank drops; the LinkedHashSet
        // keeps order and drops duplicate paths.
        for (String s : list.split(File.pathSeparator)) if (!s.isBlank()) set.add(s);
        return set;
    }

    /** Unpacks once (two AARs may share a file name, so the folder is group/artifact-version). */
    private static Path unpack(Path repo, Path aar, String classesDir) throws IOException {
        Path versionDir = aar.getParent();
        Path artifactDir = versionDir.getParent();
        // E.g. repo/com/android/support/appcompat-v7/V/x.aar unpacks to
        // target/aar/com/android/support/appcompat-v7-V.
        Path dir = Path.of("target/aar").resolve(repo.relativize(artifactDir.getParent()))
                .resolve(artifactDir.getFileName() + "-" + versionDir.getFileName());
        Path stamp = dir.resolve(".unpacked");
        if (Files.exists(stamp)) return dir;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                Path out = dir.resolve(e.getName()).normalize();
                if (e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
                // classes.jar and any jars under libs/ merge into one folder; with
                // REPLACE_EXISTING the last jar written wins a clash.
                if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) {
                    copyClasses(out, Path.of(classesDir));
                }
            }
        }
        // The stamp comes only after every entry, so an unpack cut short is redone on the next
        // run.
        Files.createFile(stamp);
        return dir;
    }

    private static void copyClasses(Path jar, Path target) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                // META-INF is skipped so jar manifests and signature files are not merged into the
                // class folder.
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path out = target.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
