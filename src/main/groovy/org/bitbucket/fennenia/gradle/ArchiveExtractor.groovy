/*
 * Unpacks an archive into a directory, using bzip2 tar when config.linux is set and zip otherwise,
 * and keeps and flattens files from the prefix folder and its bin and examples subfolders.
 */
package org.bitbucket.fennenia.gradle

class ArchiveExtractor {

    ObakeConfig config

    AntBuilder ant

    Closure untar = { archivePath, conventionPath, prefix ->
        ant.untar(src: archivePath, dest: conventionPath, compression: 'bzip2') {

            // A single '*' matches only one path level, so entries nested deeper are skipped.
            patternset {
                include name: prefix + '/*'
                include name: prefix + '/bin/*'
                include name: prefix + '/examples/*'
            }
            mapper {
                // Each mapper strips its folder, so the entry p/bin/run is written as run in the
                // destination root.
                globmapper from: prefix + '/*', to: '*'
                globmapper from: prefix + '/bin/*', to: '*'
                globmapper from: prefix + '/examples/*', to: '*'
            }
        }
    }

    Closure unzip = { archivePath, conventionPath, prefix ->
        ant.unzip(src: archivePath, dest: conventionPath) {

            patternset {
                include name: prefix + '/*'
                include name: prefix + '/bin/*'
                include name: prefix + '/examples/*'
            }
            mapper {
                globmapper from: prefix + '/*', to: '*'
                globmapper from: prefix + '/bin/*', to: '*'
                globmapper from: prefix + '/examples/*', to: '*'
            }
        }
    }

    void unpack(File conventionDir, String archivePath) {
        assert archivePath

        assert conventionDir

        def prefix = config.archivePrefix
        // mkdir creates only the last level, so a missing parent directory is not created.
        conventionDir.mkdir()

        Closure extract = config.linux ? untar : unzip
        extract.call(archivePath, conventionDir.path, prefix)
    }

}
