/*
 * Runs the obake plugin on a fresh Gradle project in a temporary folder, against a real PhantomJS
 * binary. Before each test the agent task is pointed at report.js, which prints its loadImages
 * setting and its arguments and then exits with its first argument as the code. Each test then
 * sets the binary path, options, script or arguments, and checks the output file or the failure.
 */
package org.bitbucket.fennenia.gradle

import java.nio.file.Files

import org.gradle.api.InvalidUserDataException
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ObakePluginTest {

    /**
     * Read from a JVM system property, so the tests need it to name a runnable PhantomJS; the
     * version test expects 2.1.1.
     */
    static final String PHANTOMJS = System.getProperty('phantomjs.bin')

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    Project project

    PhantomJSAgentTask agent

    @Before
    void applyPlugin() {
        project = ProjectBuilder.builder().withProjectDir(folder.root).build()
        project.apply plugin: 'obake'
        agent = project.tasks.phantomJSAgent
        // args[0] is the script itself, so args ['0', 'b'] print 'args=0,b' and exit with code 0,
        // while ['3'] exits with code 3.
        new File(folder.root, 'report.js').text = '''
            var args = require('system').args;
            console.log('loadImages=' + require('webpage').create().settings.loadImages + ' args=' + args.slice(1).join(','));
            phantom.exit(Number(args[1]));
        '''
        agent.js = 'report.js'
    }

    @Test
    void applyingThePluginByIdAddsTheExtensionAndTasks() {
        assert project.extensions.getByName('obake') instanceof ObakePluginExtension
        assert project.tasks.preparePhantomJS instanceof PreparePhantomJSTask
        assert agent instanceof PhantomJSAgentTask
    }

    @Test
    void runsTheScriptWithOptionsAndArgsAndWritesTheOutputFile() {
        project.obake.phantomjsBinaryPath = PHANTOMJS
        agent.options = [['--load-images=false']]
        agent.args = ['0', 'b']
        agent.outputFile = new File(folder.root, 'out.txt')

        agent.process()

        assert agent.outputFile.text.trim() == 'loadImages=false args=0,b'
    }

    @Test
    void aVersionOptionRunsWithoutTheScript() {
        project.obake.phantomjsBinaryPath = PHANTOMJS
        agent.js = 'missing.js'
        agent.options = ['--version']
        agent.outputFile = new File(folder.root, 'version.txt')

        agent.process()

        assert agent.outputFile.text.trim() == '2.1.1'
    }

    @Test(expected = InvalidUserDataException)
    void aScriptThatExitsNonZeroFails() {
        project.obake.phantomjsBinaryPath = PHANTOMJS
        // An exit code of 3 from the script must surface as InvalidUserDataException.
        agent.args = ['3']
        agent.process()
    }

    @Test(timeout = 60000L)
    void outputLargerThanThePipeBufferDoesNotHang() {
        project.obake.phantomjsBinaryPath = PHANTOMJS
        // Joining 200001 empty slots with 'x' gives 200000 characters, more than a pipe buffer
        // holds, so the task must drain the output while the process runs; the timeout turns a
        // hang into a failure.
        new File(folder.root, 'big.js').text = "console.log(new Array(200001).join('x')); phantom.exit();"
        agent.js = 'big.js'
        agent.outputFile = new File(folder.root, 'big.txt')

        agent.process()

        assert agent.outputFile.text.trim().length() == 200000
    }

    @Test
    void withoutABinaryPathTheConventionFolderIsUsed() {
        def bin = new File(folder.root, 'phantomjs/bin')
        bin.mkdirs()
        // With no binary path set, the binary is found through this link at
        // phantomjs/bin/phantomjs under the project folder; with no options, loadImages stays
        // true.
        Files.createSymbolicLink(new File(bin, 'phantomjs').toPath(), new File(PHANTOMJS).absoluteFile.toPath())
        agent.args = ['0']
        agent.outputFile = new File(folder.root, 'out.txt')
        agent.process()

        assert agent.outputFile.text.trim() == 'loadImages=true args=0'
    }
}
