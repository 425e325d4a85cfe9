/*
 * Runs a JavaScript file with a PhantomJS binary located from the project directory and the Obake
 * extension settings, logs the output, and optionally writes it to a file.
 */
package org.bitbucket.fennenia.gradle

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class PhantomJSAgentTask extends DefaultTask {

    @Input
    Object js

    List options = []

    List args = []

    File outputFile

    @TaskAction
    def process() {

        // Nested option lists are flattened and each item stringified, so [['--a', 1]] becomes
        // ['--a', '1']; a null list counts as empty.
        def opts = (options ?: []).flatten().collect { it.toString() } as String[]

        def jsPath = project.file(js).path

        def arguments = (args ?: []) as String[]

        ObakeConfig config = new ObakeConfig()
        config.apply project.extensions.findByType(ObakePluginExtension)

        // The getter builds a new resolver on every call.
        def path = phantomJSBinaryPathResolver.find(project.projectDir, config)
        def result = PhantomJSAgent.make(path).adopt(opts).execute(jsPath, arguments)

        logger.lifecycle result

        // Without outputFile, the output is only logged and the method returns null.
        if (outputFile) {
            logger.lifecycle "output:[${outputFile}]"
            project.file(outputFile).text = result

            return result
        }
    }

    PhantomJSBinaryPathResolver getPhantomJSBinaryPathResolver() {
        new PhantomJSBinaryPathResolver(resolver: new ConventionPathResolver())
    }
}
