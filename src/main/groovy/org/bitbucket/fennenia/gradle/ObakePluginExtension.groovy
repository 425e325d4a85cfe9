/*
 * Settings of the obake block: the PhantomJS version to prepare and the path of a binary to use
 * instead of the one unpacked into the convention folder.
 */
package org.bitbucket.fennenia.gradle

class ObakePluginExtension {

    String phantomjsVersion

    String phantomjsBinaryPath
}
