/*
 * Applying the plugin adds an obake configuration block and registers the preparePhantomJS and
 * phantomJSAgent tasks on the project.
 */
package org.bitbucket.fennenia.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Gradle plugin for PhantomJS.
 */
class ObakePlugin implements Plugin<Project> {

    @Override
    void apply(Project project) {
        project.extensions.create('obake', ObakePluginExtension)

        project.task(type: PreparePhantomJSTask, 'preparePhantomJS')
        project.task(type: PhantomJSAgentTask, 'phantomJSAgent')
    }
}
