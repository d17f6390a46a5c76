/*
 * Holds the channel settings: the string resource name to read and the assets file name to write.
 */
package me.ithome.achannel

class ChannelExtension {
    String name
    String fileName

    ChannelExtension(String name, String fileName) {
        this.name = name
        this.fileName = fileName
    }

    @Override
    String toString() {
        return "ChannelExtension{" +
                "name='" + name + '\'' +
                ", fileName='" + fileName + '\'' +
                '}'
    }
}
