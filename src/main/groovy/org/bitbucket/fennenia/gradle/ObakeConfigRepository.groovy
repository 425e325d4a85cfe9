/*
 * Settings the plugin reads by key, parsed from obake-config.json beside this class. A build can
 * change them through the settings map.
 */
package org.bitbucket.fennenia.gradle

import groovy.json.JsonSlurper

class ObakeConfigRepository {

    Map settings = new JsonSlurper().parse(ObakeConfigRepository.getResource('obake-config.json'))

    def findBy(String key) {
        settings[key]
    }
}
