// Single-file program (java AaptResources.java KEY=VALUE...), run by exec-maven-plugin in
// generate-sources. It compiles the app's manifest + res/ + assets/ together with every AAR's res/
// into one resource APK with Debian's aapt (v1), the way Robolectric wants it:
//
//   1. reads the opened AARs (aars=dir:dir, each child folder holding an AAR's AndroidManifest.xml
//      and res/) and rewrites what aapt v1 rejects: <id name=".."/> becomes <item type="id" name=".."/>;
//      android: attributes that Debian's framework-res.apk (API 29) lacks (android:lStar,
//      android:dataExtractionRules..) are declared, with their real ids read from android-all's
//      android.R$attr, in a small supplementary "android" package (aapt -x) that goes to aapt as a
//      second -I; any such attribute not found there is dropped from the XML instead (reported);
//      The <activity> elements of the test-only AARs' manifests (mergeActivitiesFrom=dir) are added
//      to the app's manifest (ui-test-manifest's ComponentActivity, for createComposeRule());
//   2. turns the hand-kept R.java into res/values/public.xml, so aapt gives exactly those ids;
//   3. runs aapt package -M -S.. -A assets -I framework-res.apk -F resources.ap_ -J r -m
//      --auto-add-overlay --extra-packages <every AAR package>; the app's -S comes before
//      the libraries', and the first -S wins a duplicate, so the app overrides libraries;
//   4. checks that aapt's R for the app package has the hand-kept ids, deletes that R.java
//      (the hand-kept one is compiled instead) and keeps the library R classes (comments
//      stripped) for compilation;
//   5. writes com/android/tools/test_config.properties for Robolectric.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class AaptResources {
  static Map<String, String> opt = new HashMap<>();
  static Set<String> frameworkAttrs = new HashSet<>();
  static Set<String> dropped = new TreeSet<>();

  public static void main(String[] args) throws Exception {
    for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
    String aapt = opt.get("aapt"), framework = opt.get("framework");
    Path manifest = Path.of(opt.get("manifest")), appRes = Path.of(opt.get("res"));
    Path handR = Path.of(opt.get("rJava"));
    Path work = Path.of(opt.get("work")), genSrc = Path.of(opt.get("genSources"));
    Path testRes = Path.of(opt.get("testResources"));
    long t0 = System.nanoTime();
    if (!Files.isExecutable(Path.of(aapt)) || !Files.isRegularFile(Path.of(framework)))
      throw new IllegalStateException("need " + aapt + " and " + framework
          + ": apt-get install aapt android-framework-res (Debian/Ubuntu)");
    deleteTree(work); deleteTree(genSrc);
    Files.createDirectories(work); Files.createDirectories(genSrc);

    // framework attributes that aapt can resolve
    String dump = run(List.of(aapt, "dump", "resources", framework), null);
    Matcher fm = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+):").matcher(dump);
    while (fm.find()) frameworkAttrs.add(fm.group(1));

    // android: attributes the XML uses that framework-res.apk lacks -> supplementary package
    Map<String, byte[]> libEntries = new TreeMap<>();   // "<main|test>/<aar folder>/{AndroidManifest.xml,res/..}" -> bytes
    for (String d : opt.get("aars").split(":")) {
      Path dir = Path.of(d);
      if (!Files.isDirectory(dir)) continue;
      try (Stream<Path> s = Files.walk(dir)) {
        for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
          Path rel = dir.relativize(p);   // <aar folder>/AndroidManifest.xml or <aar folder>/res/...
          if (rel.getNameCount() < 2 || !(rel.getName(1).toString().equals("res") || rel.getNameCount() == 2 && rel.getName(1).toString().equals("AndroidManifest.xml"))) continue;
          libEntries.put(dir.getFileName() + "/" + rel.toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
        }
      }
    }
    Set<String> missing = new TreeSet<>();
    libEntries.forEach((n, b) -> { if (n.contains("/res/") && n.endsWith(".xml")) collectUnknown(new String(b, StandardCharsets.UTF_8), missing); });
    collectUnknown(Files.readString(manifest), missing);
    try (Stream<Path> st = Files.walk(appRes)) {
      for (Path p : (Iterable<Path>) st.filter(f -> f.toString().endsWith(".xml"))::iterator) collectUnknown(Files.readString(p), missing);
    }
    List<String> includes = new ArrayList<>(List.of("-I", framework));
    Map<String, Integer> supplement = androidAttrIds(opt.get("androidJar"), missing);
    if (!supplement.isEmpty()) {
      Path sup = work.resolve("framework-supplement");
      Files.createDirectories(sup.resolve("res/values"));
      Files.writeString(sup.resolve("AndroidManifest.xml"),
          "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
      StringBuilder x = new StringBuilder("<resources>\n");
      supplement.forEach((n, id) -> x.append(String.format("  <attr name=\"%s\"/>\n  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", n, n, id)));
      Files.writeString(sup.resolve("res/values/attrs.xml"), x.append("</resources>\n"));
      Path supApk = work.resolve("framework-supplement.apk");
      run(List.of(aapt, "package", "-f", "-x", "-M", sup.resolve("AndroidManifest.xml").toString(),
          "-S", sup.resolve("res").toString(), "-F", supApk.toString()), null);
      includes.addAll(List.of("-I", supApk.toString()));
      frameworkAttrs.addAll(supplement.keySet());
    }

    // 1. library resources, filtered, under work/libs
    Path libs = work.resolve("libs");
    Map<String, String> packageOf = new TreeMap<>();   // library dir -> package
    for (Map.Entry<String, byte[]> e : libEntries.entrySet()) {
      String n = e.getKey();
      byte[] b = e.getValue();
      Path out = libs.resolve(n);
      Files.createDirectories(out.getParent());
      if (n.contains("/res/") && n.endsWith(".xml")) b = filterXml(n, b);
      Files.write(out, b);
      if (n.endsWith("/AndroidManifest.xml")) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(b, StandardCharsets.UTF_8));
        if (m.find()) packageOf.put(n.substring(0, n.length() - "/AndroidManifest.xml".length()), m.group(1));
      }
    }
    List<Path> libResDirs;
    try (Stream<Path> s = Files.walk(libs)) {   // <lib>/res next to <lib>/AndroidManifest.xml
      libResDirs = s.filter(p -> p.getFileName().toString().equals("res") && Files.isDirectory(p)
          && Files.exists(p.resolveSibling("AndroidManifest.xml"))).sorted().collect(Collectors.toList());
    }

    // the app's manifest and res/, same filter
    String appManifest = Files.readString(manifest);
    Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(appManifest);
    if (!pm.find()) throw new IllegalStateException("no package= in " + manifest);
    String appPackage = pm.group(1);
    Path manifestOut = work.resolve("AndroidManifest.xml");
    // the <activity> elements of the test-only AARs' manifests (ui-test-manifest's ComponentActivity,
    // which createComposeRule() launches), as Gradle's manifest merger puts them into the debug/test
    // manifest; nothing else of any library manifest is merged
    StringBuilder merged = new StringBuilder();
    String testAars = opt.getOrDefault("mergeActivitiesFrom", "");
    Pattern activity = Pattern.compile("(?s)<activity\\b[^>]*?(?:/>|>.*?</activity>)");
    for (Map.Entry<String, byte[]> e : libEntries.entrySet()) {
      if (testAars.isEmpty() || !e.getKey().startsWith(Path.of(testAars).getFileName() + "/") || !e.getKey().endsWith("/AndroidManifest.xml")) continue;
      String xml = new String(e.getValue(), StandardCharsets.UTF_8).replaceAll("(?s)<!--.*?-->", "");
      Matcher libPkg = Pattern.compile("package=\"([^\"]+)\"").matcher(xml);
      String pkg = libPkg.find() ? libPkg.group(1) : "";
      for (Matcher m = activity.matcher(xml); m.find(); )
        merged.append("        ").append(m.group().replaceFirst("android:name=\"\\.", "android:name=\"" + pkg + ".")).append("\n");
    }
    if (merged.length() > 0) appManifest = appManifest.replaceFirst("</application>", Matcher.quoteReplacement(merged + "    </application>"));
    Files.write(manifestOut, filterXml("AndroidManifest.xml", appManifest.getBytes(StandardCharsets.UTF_8)));
    Path appResOut = work.resolve("app-res");
    try (Stream<Path> s = Files.walk(appRes)) {
      for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
        Path out = appResOut.resolve(appRes.relativize(p).toString());
        Files.createDirectories(out.getParent());
        byte[] b = Files.readAllBytes(p);
        Files.write(out, p.toString().endsWith(".xml") ? filterXml(p.toString(), b) : b);
      }
    }

    // 2. public.xml from the hand-kept R
    Map<String, String> handIds = parseR(Files.readString(handR));   // "type/field" -> id
    if (handIds.isEmpty()) throw new IllegalStateException("no resource ids found in " + handR);
    Map<String, String> nameOf = resourceNames(appRes);              // "type/field" -> resource name
    StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
    for (Map.Entry<String, String> e : handIds.entrySet()) {
      String type = e.getKey().split("/")[0], name = nameOf.get(e.getKey());
      if (name == null) throw new IllegalStateException("R." + e.getKey().replace('/', '.') + " names no resource in " + appRes);
      pub.append("  <public type=\"").append(type).append("\" name=\"").append(name).append("\" id=\"").append(e.getValue()).append("\"/>\n");
    }
    pub.append("</resources>\n");
    Path pubDir = work.resolve("public-res/values");
    Files.createDirectories(pubDir);
    Files.writeString(pubDir.resolve("public.xml"), pub);

    // 3. aapt
    Path rOut = work.resolve("r"), apk = work.resolve("resources.ap_");
    Files.createDirectories(rOut);
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifestOut.toString()));
    cmd.addAll(includes);
    cmd.addAll(List.of("-S", work.resolve("public-res").toString(), "-S", appResOut.toString()));
    for (Path d : libResDirs) { cmd.add("-S"); cmd.add(d.toString()); }
    Path assets = opt.containsKey("assets") ? Path.of(opt.get("assets")) : null;
    if (assets != null && Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // R classes for every AAR's package (default), or only for those listed in rPackages=a:b:c
    Set<String> extra = new TreeSet<>(packageOf.values());
    if (opt.containsKey("rPackages") && !opt.get("rPackages").isBlank() && !opt.get("rPackages").equals("all"))
      extra = new TreeSet<>(Arrays.asList(opt.get("rPackages").split(":")));
    extra.remove(appPackage);
    if (opt.containsKey("rSkip")) extra.removeAll(Arrays.asList(opt.get("rSkip").split(":")));
    cmd.addAll(List.of("-F", apk.toString(), "-J", rOut.toString(), "--extra-packages", String.join(":", extra)));
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" \\\n  ", cmd) + "\n");
    run(cmd, null);

    // 4. hand-kept ids == aapt's ids; then drop aapt's app R and keep the library R classes
    Path appR = rOut.resolve(appPackage.replace('.', '/')).resolve("R.java");
    Map<String, String> aaptIds = parseR(Files.readString(appR));
    List<String> bad = new ArrayList<>();
    for (Map.Entry<String, String> e : handIds.entrySet()) {
      String got = aaptIds.get(e.getKey());
      if (!e.getValue().equalsIgnoreCase(String.valueOf(got))) bad.add("R." + e.getKey().replace('/', '.') + ": hand-kept " + e.getValue() + ", aapt " + got);
    }
    if (!bad.isEmpty()) throw new IllegalStateException("resource ids differ:\n  " + String.join("\n  ", bad));
    Files.delete(appR);
    int nR = 0;
    try (Stream<Path> s = Files.walk(rOut)) {
      for (Path p : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".java"))::iterator) {
        String src = Files.readString(p).replaceAll("(?s)/\\*.*?\\*/", "");
        Path out = genSrc.resolve(rOut.relativize(p).toString());
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
        nR++;
      }
    }

    // 5. Robolectric's build-system properties
    Path cfg = testRes.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg,
        "# written by AaptResources.java\n"
        + "android_merged_manifest=" + manifestOut.toAbsolutePath() + "\n"
        + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
        + "android_custom_package=" + appPackage + "\n");
    System.out.printf("AaptResources: %d library res dirs, %d R classes, %d fixed ids checked, framework attrs supplied %s, dropped %s, %d ms -> %s%n",
        libResDirs.size(), nR, handIds.size(), supplement.keySet(), dropped.isEmpty() ? "nothing" : dropped, (System.nanoTime() - t0) / 1_000_000, apk);
  }

  static final Pattern ID_TAG = Pattern.compile("<id(\\s[^>]*?)\\s*(/>|>\\s*</id>)");
  static final Pattern ATTR_DECL = Pattern.compile("<attr\\b[^>]*\\bname=\"android:(\\w+)\"[^>]*/>");
  static final Pattern ITEM = Pattern.compile("(?s)<item\\b[^>]*\\bname=\"android:(\\w+)\"[^>]*>.*?</item>");
  static final Pattern XML_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");

  /** Rewrites what aapt v1 cannot compile. */
  static byte[] filterXml(String name, byte[] bytes) {
    String s = new String(bytes, StandardCharsets.UTF_8), in = s;
    s = ID_TAG.matcher(s).replaceAll("<item type=\"id\"$1/>");
    s = dropUnknown(ATTR_DECL, s);
    s = dropUnknown(ITEM, s);
    s = dropUnknown(XML_ATTR, s);
    return s.equals(in) ? bytes : s.getBytes(StandardCharsets.UTF_8);
  }

  static String dropUnknown(Pattern p, String s) {
    Matcher m = p.matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      boolean unknown = !frameworkAttrs.contains(m.group(1));
      if (unknown) dropped.add("android:" + m.group(1));
      m.appendReplacement(sb, unknown ? "" : Matcher.quoteReplacement(m.group()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  static void collectUnknown(String xml, Set<String> into) {
    for (Pattern p : List.of(ATTR_DECL, ITEM, XML_ATTR)) {
      Matcher m = p.matcher(xml);
      while (m.find()) if (!frameworkAttrs.contains(m.group(1))) into.add(m.group(1));
    }
  }

  /** Ids of android.R.attr.NAME in android-all (the compile SDK), for the names it has. */
  static Map<String, Integer> androidAttrIds(String androidJar, Set<String> names) throws Exception {
    Map<String, Integer> ids = new TreeMap<>();
    if (androidJar == null || androidJar.isBlank() || names.isEmpty()) return ids;
    try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[] {Path.of(androidJar).toUri().toURL()}, null)) {
      Class<?> attr = Class.forName("android.R$attr", false, cl);
      for (String n : names) {
        try { ids.put(n, attr.getField(n).getInt(null)); } catch (NoSuchFieldException e) { /* dropped later */ }
      }
    }
    return ids;
  }

  /** "type/field" -> "0x7f..." for every int field of an R.java (styleable left out). */
  static Map<String, String> parseR(String src) {
    Map<String, String> ids = new TreeMap<>();
    String type = null;
    Matcher m = Pattern.compile("class\\s+(\\w+)\\s*\\{|static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(src);
    while (m.find()) {
      if (m.group(1) != null) type = m.group(1);
      else if (type != null && !type.equals("R") && !type.equals("styleable")) ids.put(type + "/" + m.group(2), m.group(3).toLowerCase());
    }
    return ids;
  }

  /** "type/field" -> resource name, for the resources defined in res/ (fields spell '.' as '_'). */
  static Map<String, String> resourceNames(Path res) throws IOException {
    Map<String, String> names = new HashMap<>();
    Pattern valueRes = Pattern.compile("<(\\w[\\w-]*)\\b[^>]*?\\bname=\"([^\"]+)\"(?:[^>]*?\\btype=\"(\\w+)\")?");
    try (Stream<Path> s = Files.walk(res, 2)) {
      for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
        String dir = p.getParent().getFileName().toString(), type = dir.split("-")[0];
        String file = p.getFileName().toString();
        if (type.equals("values")) {
          String xml = Files.readString(p).replaceAll("(?s)<!--.*?-->", "");
          // only direct children of <resources>: drop nested <item>/<attr> of styles and styleables
          xml = xml.replaceAll("(?s)<(style|declare-styleable|plurals|string-array|integer-array|array)\\b([^>]*?)>.*?</\\1>", "<$1$2/>");
          Matcher m = valueRes.matcher(xml);
          while (m.find()) {
            String tag = m.group(1), t = m.group(3) != null ? m.group(3) : tag;
            if (tag.equals("resources") || tag.equals("public") || tag.equals("eat-comment")) continue;
            t = switch (t) { case "string-array", "integer-array" -> "array"; case "declare-styleable" -> "styleable"; default -> t; };
            names.put(t + "/" + m.group(2).replace('.', '_').replace('-', '_'), m.group(2));
          }
        } else {
          String base = file.endsWith(".9.png") ? file.substring(0, file.length() - 6) : file.replaceFirst("\\.[^.]+$", "");
          names.put(type + "/" + base, base);
        }
      }
    }
    return names;
  }

  static String run(List<String> cmd, Path dir) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    Process p = pb.start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) {
      System.err.println(out);
      throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd.subList(0, Math.min(cmd.size(), 6))) + " ...");
    }
    return out;
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
    }
  }
}
