// Build step (generate-sources): Maven puts no AAR on a class path. This unpacks each resolved AAR,
// puts its classes.jar on the compile and test class paths, runs Debian's aapt to make R for the app,
// the barcode library and the AARs, and writes the resource APK and Robolectric's test_config.properties.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def target = new File(project.build.directory)
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
def resDirs = [new File(project.basedir, 'src/main/res')]
def packages = ['jp.norrilor.trl.barcodescanlibrary']

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}_${a.artifactId}")
    if (!dir.exists()) {
        new ZipFile(a.file).withCloseable { zip ->
            zip.entries().findAll { !it.directory && (it.name ==~ /(classes\.jar|R\.txt|AndroidManifest\.xml|res\/.*)/) }.each { e ->
                def out = new File(dir, e.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(e).bytes
            }
        }
        // aapt v1 reads no <id name="x"/> in values files
        dir.mkdirs()
        if (new File(dir, 'res').exists()) new File(dir, 'res').eachFileRecurse { f ->
            if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
                f.text = f.text.replaceAll(/<id (name="[^"]*")\s*\/>/, '<item type="id" $1/>')
            }
        }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = handler
    def res = new File(dir, 'res')
    if (res.list()) resDirs << res
    def rTxt = new File(dir, 'R.txt')
    if (rTxt.exists() && rTxt.length() > 0) {
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
           '-I', '/usr/share/android-framework-res/framework-res.apk', '-J', gen.path, '-F', apk.path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.inputStream.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
project.addCompileSourceRoot(gen.path)
project.addTestCompileSourceRoot(new File(project.basedir, 'stubs').path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.path}\nandroid_resource_apk=${apk.path}\nandroid_custom_package=jp.norrilor.trl.picking\n"
