/*
 * Resolves the convention folder under the project directory that PhantomJS archives are unpacked
 * into.
 */
package org.bitbucket.fennenia.gradle

class ConventionPathResolver {

    String find(File projectDir, ObakeConfig config) {
        new File(projectDir, config.toolsPath).absolutePath
    }
}
