/*
 * Gradle task that makes sure the project has a runnable PhantomJS binary. It fills config from
 * the plugin extension, resolves a binary path and checks it by running it with -v. If that check
 * fails, it downloads the configured version's archive into the temp directory and verifies its
 * SHA1. It then unpacks the archive, marks the binary executable, stores its path in a system
 * property and checks it again.
 */
package org.bitbucket.fennenia.gradle

import java.nio.file.Files
import java.nio.file.Paths
import java.security.MessageDigest

import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.gradle.api.DefaultTask
import org.gradle.api.InvalidUserDataException
import org.gradle.api.tasks.TaskAction

class PreparePhantomJSTask extends DefaultTask {

    ObakeConfig config = new ObakeConfig()

    @TaskAction
    def process() {
        def extension = project.extensions.findByType(ObakePluginExtension)
        // Config must be filled before any path resolution or download, because every resolver and
        // helper reads it.
        config.apply(extension)

        def binaryPath = validateBinaryPath()
        logger.lifecycle("phantomjs binary path is [$binaryPath]")

        // prepare, when no usable phantomjs binary exists
        if (!binaryPath) {
            deploy()
            askVersion()
        }

        logger.lifecycle 'phantomjs is prepared.'
    }

    String validateBinaryPath() {
        // Returns the path only if it runs with -v. An InvalidUserDataException is logged and
        // becomes an empty string, which process treats as false and answers by deploying.
        def binaryPath = resolveBinaryPath()
        try {
            askVersion(binaryPath)
        } catch (InvalidUserDataException e) {
            logger.warn(e.message)
            return ''
        }
        binaryPath
    }

    void deploy() {
        def filePath = download()
        unpack(filePath)

        def path = resolveBinaryPath()
        // askVersion rejects any file for which canExecute is false.
        new File(path).setExecutable(true)

        // saves the phantomjs path to system property
        System.setProperty(ObakeConfig.BINARY_PATH_KEY, path)
    }

    void unpack(String archivePath) {
        assert archivePath

        def conventionPath = makeConventionPath()
        archiveExtractor.unpack(project.file(conventionPath), archivePath)
    }

    String download() {
        def version = config.version

        def tmp = project.file(System.properties['java.io.tmpdir'])
        // remove a previously downloaded archive
        def archiveFile = Paths.get(tmp.toPath().toAbsolutePath().toString(), config.makeArchiveFileName(version))
        // Files.copy with a stream throws if the target already exists.
        Files.deleteIfExists(archiveFile)

        def url = new URL(config.makeDownloadUrl(version))
        logger.debug("download url is $url")
        // A file URL is copied by Ant's get task; any other protocol is streamed over HTTP GET.
        if (url.protocol == 'file') {
            project.ant.get(src: url, dest: tmp.absolutePath)
        } else {
            def request = new HttpGet(url.toURI())
            HttpClient client = new DefaultHttpClient()

            client.execute(request).entity.content.withStream { stream ->
                Files.copy(stream, archiveFile)
            }
            client.connectionManager.shutdown()
        }

        def file = new File(tmp, config.makeArchiveFileName(version))
        logger.debug("download file is $file")

        // SHA1 of the downloaded archive as 40 hex digits
        def messageDigest = MessageDigest.getInstance('SHA1')
        file.eachByte(1024 * 1024) { byte[] buffer, int bytesRead ->
            messageDigest.update(buffer, 0, bytesRead)
        }
        // The sign-1 BigInteger drops leading zero digits, so a digest beginning with byte 0x0a
        // prints as 39 characters. padLeft restores it to 40 so it can match the stored checksum.
        def sha1Hex = new BigInteger(1, messageDigest.digest()).toString(16).padLeft(40, '0')

        def checksum = config.findCheckSum(version)
        // A mismatch throws an AssertionError, which stops the task before the archive is
        // unpacked.
        assert checksum == sha1Hex
        logger.debug("checksum is $checksum")

        file.absolutePath
    }

    void askVersion(binaryPath) {
        // A null path becomes an empty File, which fails canExecute.
        def bin = new File(binaryPath ?: '')
        if (!bin.canExecute()) {
            throw new InvalidUserDataException("binary path can not execute. [$binaryPath]")
        }

        def process = [bin.absolutePath, '-v'].execute()
        process.waitFor()

        // Any non-zero exit code is truthy in Groovy and counts as failure.
        if (process.exitValue()) {
            throw new InvalidUserDataException(process.err.text)
        }

        logger.info(process.in.text)
    }

    void askVersion() {
        // Reads the path that deploy stored.
        askVersion(System.properties[ObakeConfig.BINARY_PATH_KEY])
    }

    String resolveBinaryPath() {
        phantomJSBinaryPathResolver.find(project.projectDir, config)
    }

    String makeConventionPath() {
        conventionPathResolver.find(project.projectDir, config)
    }

    /**
     * Each access builds a new instance from the current config.
     */
    ArchiveExtractor getArchiveExtractor() {
        new ArchiveExtractor(config: config, ant: project.ant)
    }

    ConventionPathResolver getConventionPathResolver() {
        new ConventionPathResolver()
    }

    PhantomJSBinaryPathResolver getPhantomJSBinaryPathResolver() {
        new PhantomJSBinaryPathResolver(resolver: conventionPathResolver)
    }
}
