/*
 * Resolves the PhantomJS binary: the extension's phantomjsBinaryPath when it is set, else the
 * binary inside the convention folder.
 */
package org.bitbucket.fennenia.gradle

class PhantomJSBinaryPathResolver {

    ConventionPathResolver resolver

    String find(File projectDir, ObakeConfig config) {
        config.specificBinaryPath ?: config.makeBinaryPath(resolver.find(projectDir, config))
    }
}
