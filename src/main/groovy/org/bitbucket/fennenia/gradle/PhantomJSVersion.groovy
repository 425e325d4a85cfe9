/*
 * The PhantomJS releases the plugin can download, with the host each one is downloaded from. A
 * constant prints as its version string.
 */
package org.bitbucket.fennenia.gradle

enum PhantomJSVersion {

    V1_9_2('1.9.2', true),
    V1_9_7('1.9.7', false),
    V1_9_8('1.9.8', false),
    V2_1_1('2.1.1', false)

    final String version

    final boolean downloadFromGoogleCode

    PhantomJSVersion(String version, boolean downloadFromGoogleCode) {
        this.version = version
        this.downloadFromGoogleCode = downloadFromGoogleCode
    }

    static PhantomJSVersion getValue(String version) {
        def value = values().find { it.version == version }
        if (!value) {
            throw new IllegalArgumentException("unknown phantomjs version. [$version]")
        }
        value
    }

    @Override
    String toString() {
        version
    }
}
