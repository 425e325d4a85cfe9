/*
 * Tests the task that downloads, checks and unpacks PhantomJS, without touching the real download
 * hosts. Once per class, the real binary is packed into a tar.bz2 laid out like the official
 * archive, and its SHA-1 is computed. The archive is then served from a local HTTP server. Before
 * each test, the task's config settings are redirected to that server and that checksum, and some
 * tests redirect them again to a file URL, a wrong checksum or an unreachable location. The last
 * test checks the platform, URL and version rules of ObakeConfig directly.
 */
package org.bitbucket.fennenia.gradle

import com.sun.net.httpserver.HttpServer
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.security.MessageDigest

class PreparePhantomJSTaskTest {

    @ClassRule
    public static TemporaryFolder served = new TemporaryFolder()

    static File archive

    static String sha1

    static HttpServer server

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    Project project

    PreparePhantomJSTask task

    File binary

    // An archive laid out as the official one, holding the real binary, served from 127.0.0.1.
    @BeforeClass
    static void serveArchive() {
        archive = new File(served.root, 'phantomjs-2.1.1-linux-x86_64.tar.bz2')
        new AntBuilder().tar(destfile: archive, compression: 'bzip2') {
            tarfileset(file: ObakePluginTest.PHANTOMJS, prefix: 'phantomjs-2.1.1-linux-x86_64/bin')
        }
        // Lowercase hex SHA-1 of the archive bytes, 40 characters, in the form the config's
        // checksum entries hold.
        sha1 = MessageDigest.getInstance('SHA1').digest(archive.bytes).encodeHex().toString()
        // Port 0 lets the system pick a free port, which applyPlugin reads back through
        // server.address.port.
        server = HttpServer.create(new InetSocketAddress('127.0.0.1', 0), 0)
        // Every path answers with the archive, so the file name the task appends to the base URL
        // does not matter.
        server.createContext('/') { exchange ->
            exchange.sendResponseHeaders(200, archive.length())
            exchange.responseBody.withStream { it << archive.bytes }
        }
        server.start()
    }

    @AfterClass
    static void stopServer() {
        server.stop(0)
    }

    @Before
    void applyPlugin() {
        project = ProjectBuilder.builder().withProjectDir(folder.root).build()
        project.apply plugin: 'obake'
        task = project.tasks.preparePhantomJS
        binary = new File(folder.root, 'phantomjs/bin/phantomjs')
        pointAt("http://127.0.0.1:${server.address.port}", sha1)
    }

    void pointAt(String url, String checksum) {
        // These writes go into the settings map that the task's config reads, so they replace the
        // values parsed from obake-config.json for this project only.
        task.config.repository.settings['bitbucket-url'] = url
        task.config.repository.settings.binary['linux-x86_64'].find { it.version == '2.1.1' }.checksum = checksum
    }

    @Test
    void downloadsOverHttpUnpacksAndChecksTheBinary() {
        task.process()

        assert binary.canExecute()
        assert System.getProperty(ObakeConfig.BINARY_PATH_KEY) == binary.absolutePath
        assert [binary.path, '-v'].execute().text.trim() == '2.1.1'
    }

    @Test
    void downloadsFromAFileUrl() {
        // The served folder holds the archive under the expected name, so a file URL to that
        // folder works like the HTTP server.
        pointAt(served.root.toURI().toString(), sha1)

        task.process()

        assert binary.canExecute()
    }

    @Test
    void aChecksumMismatchStopsBeforeUnpacking() {
        // Forty zeros have the length of a SHA-1 hex digest but differ from the archive's digest.
        pointAt("http://127.0.0.1:${server.address.port}", '0' * 40)

        try {
            task.process()
            assert false, 'the mismatch was not noticed'
        } catch (AssertionError e) {
            // The failure comes from a Groovy assert inside the task, and its message carries the
            // compared expression.
            assert e.message.contains('checksum == sha1Hex')
        }
        // The mismatch must be caught before the convention folder is created.
        assert !new File(folder.root, 'phantomjs').exists()
    }

    @Test
    void aRunnableBinaryMeansNoDownload() {
        project.obake.phantomjsBinaryPath = ObakePluginTest.PHANTOMJS
        // Any download attempt would fail on this URL, so a pass shows that the set binary was
        // used as it is.
        pointAt('file:/nowhere', sha1)

        task.process()

        assert !new File(folder.root, 'phantomjs').exists()
    }

    @Test
    void theDownloadRules() {
        def config = new ObakeConfig()
        // The platform comes from uname -m: x86_64 maps to linux-x86_64, and any other machine
        // maps to linux-i686.
        assert config.platform == ('uname -m'.execute().text.trim() == 'x86_64' ? 'linux-x86_64' : 'linux-i686')

        def name = "phantomjs-%s-${config.platform}.tar.bz2"
        assert config.makeDownloadUrl('1.9.2') == 'https://phantomjs.googlecode.com/files/' + String.format(name, '1.9.2')
        assert config.makeDownloadUrl('2.1.1') == 'https://bitbucket.org/ariya/phantomjs/downloads/' + String.format(name, '2.1.1')

        assert config.version == PhantomJSVersion.V2_1_1
        config.apply(new ObakePluginExtension(phantomjsVersion: '1.9.8'))
        assert config.version == PhantomJSVersion.V1_9_8

        // Applying an unknown version does not fail yet; the IllegalArgumentException is thrown
        // only when version is read.
        config.apply(new ObakePluginExtension(phantomjsVersion: '3.0.0'))
        try {
            config.version
            assert false, 'an unknown version was accepted'
        } catch (IllegalArgumentException e) {
            assert e.message.contains('3.0.0')
        }
    }
}
