/*
 * Resolves where PhantomJS is downloaded from, which archive name applies, where its executable
 * sits and which checksum to expect, combining settings from the repository with the host
 * operating system. The platform is recomputed on every access and drives the archive suffix, the
 * binary path layout and which per-platform binary entries are searched. The version comes from
 * the extension passed to apply, falling back to the repository's current-version when the
 * extension or its version is absent.
 */
package org.bitbucket.fennenia.gradle

import org.apache.commons.lang.SystemUtils

/**
 * Configuration for PhantomJS.
 */
class ObakeConfig {

    static final String BINARY_PATH_KEY = "phantomjs.binary.path"

    static final String WINDOWS = "windows"
    static final String MACOSX = "macosx"
    static final String LINUX_32 = "linux-i686"
    static final String LINUX_64 = "linux-x86_64"

    static final String KEY_GOOGLE_CODE_URL = "googlecode-url"
    static final String KEY_BIT_BUCKET_URL = "bitbucket-url"

    ObakeConfigRepository repository = new ObakeConfigRepository()
    ObakePluginExtension extension

    String getToolsPath() {
        repository.findBy("phantom-js-binary-path-convention")?.toString()
    }

    String getCurrentVersion() {
        repository.findBy("current-version")?.toString()
    }

    String getPlatform() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return WINDOWS

        } else if (SystemUtils.IS_OS_MAC_OSX) {
            return MACOSX

        } else if (SystemUtils.IS_OS_LINUX) {
            if ("uname -m".execute().text.trim().endsWith("64")) {
                return LINUX_64
            } else {
                return LINUX_32
            }
        } else {
            // Platforms other than Windows, Mac OS X and Linux have no archive, so resolving
            // anything platform-dependent fails here.
            throw new UnsupportedOperationException("phantomjs binary not supported.")
        }
    }

    boolean isWindows() {
        WINDOWS == platform
    }

    boolean isLinux() {
        [LINUX_32, LINUX_64].contains(platform)
    }

    String makeDownloadUrl(def version) {
        // The version string selects a PhantomJSVersion whose downloadFromGoogleCode flag decides
        // which base-url key is read from the repository.
        String key = (PhantomJSVersion.getValue("${version}").downloadFromGoogleCode) ? KEY_GOOGLE_CODE_URL : KEY_BIT_BUCKET_URL
        def baseUrl = repository.findBy(key)
        "${baseUrl}/${makeArchiveFileName(version)}"
    }

    String makeArchiveFileName(def version) {
        // For example, version 1.9.2 on macosx gives phantomjs-1.9.2-macosx.zip, while Linux gets
        // a .tar.bz2 suffix.
        String suffix = linux ? ".tar.bz2" : ".zip"
        "${makeArchivePrefix(version)}${suffix}"
    }

    String makeArchivePrefix(def version) {
        // With assertions enabled, this throws an AssertionError when the version has no binary
        // entry for this platform.
        assert isValidVersion(version)
        "phantomjs-${version}-${platform}"
    }

    String getArchivePrefix() {
        assert isValidVersion(version)
        "phantomjs-${version}-${platform}"
    }

    String makeBinaryPath(String parentPath) {
        makeSuffixPath(makePrefixPath(parentPath))
    }

    String makePrefixPath(String dirPath) {
        // Outside Windows the executable is expected under bin, so /opt/pj resolves to
        // /opt/pj/bin/phantomjs; on Windows it becomes phantomjs.exe directly in the folder.
        new File(dirPath).absolutePath + (windows ? '' : '/bin')
    }

    String makeSuffixPath(String dirPath) {
        new File(dirPath, "phantomjs" + (windows ? '.exe' : '')).absolutePath
    }

    boolean isValidVersion(def version) {
        findBinaryInformation(version) != null
    }

    String findCheckSum(def version) {
        findBinaryInformation(version)?.checksum
    }

    /**
     * The binary entry maps platform names to lists of maps whose version is compared as a string;
     * the result is null when nothing matches.
     */
    private Map findBinaryInformation(def version) {
        repository.findBy("binary")[platform].find { it.version == "${version}" }
    }

    ObakeConfig apply(ObakePluginExtension extension) {
        this.extension = extension
        this
    }

    PhantomJSVersion getVersion() {
        // An explicit extension version overrides the repository default.
        PhantomJSVersion.getValue(extension?.phantomjsVersion ?: currentVersion)
    }

    String getSpecificBinaryPath() {
        extension?.phantomjsBinaryPath
    }
}
