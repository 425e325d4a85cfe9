/*
 * Runs a PhantomJS binary and returns its standard output: make sets the binary, adopt replaces
 * the options and returns the agent for chaining, and execute builds and runs the command.
 */
package org.bitbucket.fennenia.gradle

import org.gradle.api.InvalidUserDataException
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

class PhantomJSAgent {

    Logger logger = Logging.getLogger(PhantomJSAgent)

    String binaryPath
    List<String> options = []

    static PhantomJSAgent make(String binaryPath) {
        new PhantomJSAgent(binaryPath: binaryPath)
    }

    PhantomJSAgent adopt(String... options) {
        this.options = options.toList()
        return this
    }

    String execute(Object scriptPath, String... args) {
        assert binaryPath

        // options that make PhantomJS run without a script
        def specificOptions = ['--help', '-h', '--version', '-v']
        // Any help or version flag drops the script and arguments, so only those flags are passed.
        boolean unnecessaryScript = options.any { specificOptions.contains(it) }
        List commandLine = [binaryPath]

        if (unnecessaryScript) {
            commandLine = commandLine + options.findAll { specificOptions.contains(it) }
        } else {
            // Flatten spreads the args array that was appended as one element, so options [a],
            // script s and args [x] give binary a s x.
            commandLine = commandLine + ((options + scriptPath) << args).flatten()
        }

        logger.lifecycle("command is ${commandLine}")

        def process = commandLine.execute()
        // Both streams are read while waiting, so a full pipe cannot block the child.
        def out = new StringBuilder(), err = new StringBuilder()
        process.waitForProcessOutput(out, err)

        // A nonzero exit throws, with standard error as the message.
        if (process.exitValue()) {
            throw new InvalidUserDataException(err.toString())
        }

        out.toString()
    }
}
