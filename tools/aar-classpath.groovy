// Runs inside Maven (gmavenplus-plugin, phase initialize, after dependency resolution).
//
// 1. Every resolved dependency of type aar is unpacked once under
//    target/aar/<groupId>/<artifactId>-<version>/ and Maven is made to put its classes.jar
//    (merged with the AAR's libs/*.jar, if any) on the compile and test class paths: the
//    artifact's file is swapped for that jar and its handler says "added to class path"
//    (Maven's default handler for the unknown type 'aar' says no).
// 2. Resources for Debian's aapt (aapt1, Android 10, linked against framework-res.apk of API 29):
//    the AARs' res/ (in place) and a copy of src/main/res (target/aapt/res-app) are rewritten:
//    <id name=".."/> becomes <item type="id" name=".."/>, and android: attributes that
//    framework-res.apk does not define (android:lStar, API 31, ...) are dropped.
// 3. target/aapt/AndroidManifest.xml = src/main/AndroidManifest.xml (same filter) plus the
//    <activity> elements of test-scope AARs (ui-test-manifest's ComponentActivity), which
//    Robolectric reads from the resource APK.
// 4. target/aar/libraries.txt ("scope dir package" per AAR) for tools/aapt.sh.
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def target = new File(project.build.directory)
def aarRoot = new File(target, "aar"); aarRoot.mkdirs()
def aaptDir = new File(target, "aapt"); aaptDir.mkdirs()
final String ANDROID_NS = "http://schemas.android.com/apk/res/android"

// ---- android: attributes known to the framework-res.apk that aapt links against
def framework = project.properties["aapt.framework"]
def fwAttrs = new File(aarRoot, "framework-attrs.txt")
if (!fwAttrs.exists()) {
    def p = ["aapt", "dump", "resources", framework].execute()
    def names = new TreeSet()
    p.inputStream.eachLine { l ->
        def m = l =~ /spec resource 0x0101[0-9a-f]{4} android:attr\/(\w+)/
        if (m.find()) names << m.group(1)
    }
    p.waitFor()
    if (names.size() < 1000) fail("aapt dump of ${framework} gave ${names.size()} attrs: apt-get install aapt android-framework-res")
    fwAttrs.text = names.join("\n") + "\n"
}
def known = fwAttrs.readLines() as Set
def dropped = new TreeSet()
def unknown = { String n -> boolean u = !known.contains(n); if (u) dropped << n; u }

def filterRes = { File resDir ->
    if (!resDir.isDirectory()) return
    resDir.eachFileRecurse { f ->
        if (!f.name.endsWith(".xml")) return
        def t = f.text
        def t2
        if (f.parentFile.name.startsWith("values")) {
            t2 = t.replaceAll(/<id\s+name=/, '<item type="id" name=')
            t2 = t2.replaceAll(/(?s)\s*<attr\s+name="android:(\w+)"\s*\/>/) { all, n -> unknown(n) ? "" : all }
            t2 = t2.replaceAll(/(?s)\s*<item\s+name="android:(\w+)"\s*>[^<]*<\/item>/) { all, n -> unknown(n) ? "" : all }
        } else {
            t2 = t.replaceAll(/\s+android:(\w+)="[^"]*"/) { all, n -> unknown(n) ? "" : all }
        }
        if (t2 != t) f.text = t2
    }
}

// ---- 1. AARs
def handler = new DefaultArtifactHandler("aar")
handler.addedToClasspath = true
handler.language = "java"
def aars = project.artifacts.findAll { it.type == "aar" }
if (aars.isEmpty()) fail("no AAR artifacts resolved: is dependency resolution on for this mojo?")
def lines = []
aars.each { a ->
    def dir = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}")
    def stamp = new File(dir, ".unpacked")
    if (!stamp.exists() || stamp.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        new ZipFile(a.file).withCloseable { z ->
            z.entries().each { e ->
                if (e.isDirectory()) return
                def f = new File(dir, e.name)
                if (!f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) throw new IllegalStateException("bad entry ${e.name} in ${a}")
                f.parentFile.mkdirs()
                f.withOutputStream { os -> os << z.getInputStream(e) }
            }
        }
        def cj = new File(dir, "classes.jar")
        if (!cj.exists()) new ZipOutputStream(new FileOutputStream(cj)).close()
        def libs = new File(dir, "libs").listFiles()?.findAll { it.name.endsWith(".jar") }?.sort()
        if (libs) {   // emoji2 ships libs/repackaged.jar
            def seen = new HashSet()
            new ZipOutputStream(new FileOutputStream(new File(dir, "classes-all.jar"))).withCloseable { zo ->
                ([cj] + libs).each { j ->
                    new ZipFile(j).withCloseable { z ->
                        z.entries().each { e ->
                            if (e.isDirectory() || e.name == "META-INF/MANIFEST.MF" || !seen.add(e.name)) return
                            zo.putNextEntry(new ZipEntry(e.name)); zo << z.getInputStream(e); zo.closeEntry()
                        }
                    }
                }
            }
        }
        filterRes(new File(dir, "res"))
        stamp.text = a.file.path
    }
    def all = new File(dir, "classes-all.jar")
    a.file = all.exists() ? all : new File(dir, "classes.jar")
    a.artifactHandler = handler
    def manifest = new File(dir, "AndroidManifest.xml")
    def m = manifest.exists() ? (manifest.text =~ /<manifest\b[^>]*?\bpackage="([^"]+)"/) : null
    lines << "${a.scope} ${dir} ${m?.find() ? m.group(1) : ''}"
}
new File(aarRoot, "libraries.txt").text = lines.join("\n") + "\n"

// ---- 2. the app's own res/, filtered copy
def appRes = new File(aaptDir, "res-app")
appRes.deleteDir()
def srcRes = new File(project.basedir, "src/main/res")
if (srcRes.isDirectory()) {
    srcRes.eachFileRecurse { f ->
        if (f.isFile()) {
            def to = new File(appRes, srcRes.toPath().relativize(f.toPath()).toString())
            to.parentFile.mkdirs(); to.bytes = f.bytes
        }
    }
    filterRes(appRes)
}

// ---- 3. manifest for aapt / Robolectric
def dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance(); dbf.namespaceAware = true
def doc = dbf.newDocumentBuilder().parse(new File(project.basedir, "src/main/AndroidManifest.xml"))
def app = doc.getElementsByTagName("application").item(0)
int added = 0
aars.findAll { it.scope == "test" }.each { a ->
    def mf = new File(aarRoot, "${a.groupId}/${a.artifactId}-${a.version}/AndroidManifest.xml")
    if (!mf.exists()) return
    def acts = dbf.newDocumentBuilder().parse(mf).getElementsByTagName("activity")
    for (int i = 0; i < acts.length; i++) { app.appendChild(doc.importNode(acts.item(i), true)); added++ }
}
def stripUnknown
stripUnknown = { org.w3c.dom.Element el ->
    def attrs = el.attributes
    def gone = []
    for (int i = 0; i < attrs.length; i++) {
        def at = attrs.item(i)
        // foregroundServiceType's API 34 values (systemExempted) are unknown to that framework too
        if (at.namespaceURI == ANDROID_NS && (unknown(at.localName) || at.localName == "foregroundServiceType")) gone << at
    }
    gone.each { el.removeAttributeNode(it) }
    def kids = el.childNodes
    for (int i = 0; i < kids.length; i++) if (kids.item(i) instanceof org.w3c.dom.Element) stripUnknown(kids.item(i))
}
stripUnknown(doc.documentElement)
def sw = new StringWriter()
javax.xml.transform.TransformerFactory.newInstance().newTransformer()
    .transform(new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(sw))
def out = new File(aaptDir, "AndroidManifest.xml")
if (!out.exists() || out.text != sw.toString()) out.text = sw.toString()

if (dropped) log.info("android: attributes unknown to ${framework}, dropped for aapt: ${dropped}")
log.info("AARs on the class path: ${aars.size()}; test activities merged into the manifest: ${added}")
