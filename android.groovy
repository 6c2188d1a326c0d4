// Run by gmavenplus in generate-sources of every module (see the parent pom.xml). Replaces what AGP would do, with
// Maven's own resolver + Debian's aapt:
// 1. resolves ${aar.compile} / ${aar.test} with their whole graph (newest version of each group:artifact wins,
//    as in Gradle; androidx POMs are made for Gradle: exact-version ranges, AARs referenced as jars) and puts each
//    AAR's classes.jar (and each plain jar) on Maven's class paths; AARs Maven resolved itself (androidx.test:monitor) too;
// 2. for a module with src/main/AndroidManifest.xml, aapt: src/main/res + every AAR's res -> R.java for the module
//    and each library package (compiled into target/classes) and target/resources.ap_ ;
// 3. writes com/android/tools/test_config.properties for Robolectric, and ${compose.plugin} for kotlinc.
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.apache.maven.artifact.handler.ArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion

def P = project.properties, T = project.build.directory
if (project.packaging == 'pom') return
def sys = session.container.lookup(RepositorySystem)
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')
def rs = new DefaultRepositorySystemSession(session.repositorySession)
rs.dependencyGraphTransformer = null            // keep every version seen; the highest is picked below
def repos = project.remoteProjectRepositories
def resolve = { String c -> sys.resolveArtifact(rs, new ArtifactRequest(new DefaultArtifact(c), repos, null)).artifact.file }

def aarDirs = []
def unpack = { File aar ->                      // AAR -> target/aar/<name>/{classes.jar,res,AndroidManifest.xml,...}
    def dir = new File("$T/aar/" + aar.name.replaceAll(/\.aar$/, ''))
    if (!dir.exists()) new java.util.zip.ZipFile(aar).withCloseable { z ->
        Collections.list(z.entries()).findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name); out.parentFile.mkdirs(); out.bytes = z.getInputStream(e).bytes
            if (e.name ==~ /res\/values[^\/]*\/.*\.xml/)      // aapt2-only syntax -> aapt v1; API-31 attr missing from API-29 framework
                out.text = out.text.replace('<id name=', '<item type="id" name=').replace('<attr name="android:lStar"/>', '')
        }
    }
    aarDirs << dir
    new File(dir, 'classes.jar')
}

// --- 1. class paths
project.artifacts.findAll { it.type == 'aar' }.each { it.file = unpack(it.file); it.artifactHandler = jarHandler }
def have = project.artifacts.collect { it.groupId + ":" + it.artifactId } as Set
def chosen = [:], scopes = [:]                  // group:artifact -> highest version / compile|test
for (round in 1..6) {                           // until stable: the chosen versions bring their own graphs
    def versions = [:].withDefault { [] as Set }, cons = [:].withDefault { [] as Set }
    ['compile', 'test'].each { scope ->
        def roots = (P["aar.$scope"] ?: '').trim().split(/\s+/).findAll() + chosen.findAll { scopes[it.key] == scope }.collect { "$it.key:$it.value" }
        def seen = [] as Set, walk
        walk = { n ->
            def ga = n.artifact.groupId + ":" + n.artifact.artifactId
            if (n.version.toString() == 'unspecified') return       // broken POM reference
            versions[ga] << n.version.toString()
            if (scopes[ga] != 'compile') scopes[ga] = scope
            sys.readArtifactDescriptor(rs, new ArtifactDescriptorRequest(n.artifact, repos, null)).managedDependencies.each {
                def v = it.artifact.version.replaceAll(/[\[\]]/, '')   // Gradle constraints, e.g. all lifecycle-* at one version
                if (!v.contains(",")) cons[it.artifact.groupId + ":" + it.artifact.artifactId] << v
            }
            n.children.each { if (seen.add(it)) walk(it) }
        }
        if (roots) sys.collectDependencies(rs, new CollectRequest(roots.collect { new Dependency(new DefaultArtifact(it), 'compile') }, null, repos)).root.children.each(walk)
    }
    def next = versions.collectEntries { ga, vs -> [ga, (vs + cons[ga]).max { new ComparableVersion(it) }] }
    if (next == chosen) break
    chosen = next
}
def added = []
chosen.each { ga, v ->
    if (ga in have || chosen.containsKey(ga + '-android')) return     // Maven has it / Kotlin-multiplatform root
    def (g, a) = ga.split(':')
    def packaging = (resolve("$g:$a:pom:$v").text =~ /<packaging>(\w+)</).with { it.find() ? it.group(1) : 'jar' }
    if (packaging == 'pom') return
    def file = resolve("$g:$a:${packaging == 'aar' ? 'aar' : 'jar'}:$v")
    if (file.name.endsWith('.aar')) file = unpack(file)
    def art = new org.apache.maven.artifact.DefaultArtifact(g, a, v, scopes[ga], 'jar', null, jarHandler)
    art.file = file
    added << art
}
project.resolvedArtifacts = project.artifacts + added      // survives the per-mojo scope filter
new File("$T/android-deps.txt").text = added.collect { "$it.groupId:$it.artifactId:$it.version:$it.scope" }.sort().join('\n')

// --- 2. resources
def source = new File(project.basedir, 'src/main/AndroidManifest.xml')
def manifest = new File("$T/AndroidManifest.xml")
if (source.exists()) {
    manifest.parentFile.mkdirs()            // aapt and Robolectric don't fill placeholders: the module's package stands in
    manifest.text = source.text.replace('${applicationId}', P['android.package'])
    def resDirs = aarDirs.collect { new File(it, 'res') }.findAll { it.directory }
    def pkgs = resDirs.collect { (new File(it.parentFile, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1] }.unique() - P['android.package']
    def gen = new File("$T/generated-sources/r"); gen.deleteDir(); gen.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
               '-I', '/usr/share/android-framework-res/framework-res.apk', '-S', 'src/main/res'] +
              resDirs.collectMany { ['-S', it] } + ['-J', gen, '-F', "$T/resources.ap_"] + (pkgs ? ['--extra-packages', pkgs.join(':')] : [])
    def proc = cmd*.toString().execute(null, project.basedir)
    proc.waitForProcessOutput(System.out, System.err)
    if (proc.exitValue() != 0) throw new RuntimeException('aapt failed: ' + cmd.join(' '))
    def srcs = []
    gen.eachFileRecurse(groovy.io.FileType.FILES) {     // core's ColorStateListInflaterCompat reads this field: alias it
        it.text = it.text.replaceAll(/(public static final int ColorStateListItem_)(lStar=\w+;)/, '$1$2 $1android_$2')
        srcs << it.path
    }
    new File(project.build.outputDirectory).mkdirs()
    if (javax.tools.ToolProvider.systemJavaCompiler.run(null, null, null, (['-nowarn', '-d', project.build.outputDirectory] + srcs) as String[]) != 0)
        throw new RuntimeException('javac R.java failed')
    def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
    cfg.parentFile.mkdirs()
    cfg.text = "android_merged_manifest=$manifest\nandroid_resource_apk=$T/resources.ap_\nandroid_custom_package=${P['android.package']}\n"
}

// --- 3. Kotlin
def kotlinVersion = project.buildPlugins.find { it.artifactId == 'kotlin-maven-plugin' }.version   // must match kotlinc
P['compose.plugin'] = resolve("org.jetbrains.kotlin:kotlin-compose-compiler-plugin-embeddable:$kotlinVersion").path
log.info("android.groovy: ${aarDirs.size()} AARs, ${added.size()} artifacts added")
