/*
 * Integration tests copy the example project's settings, build script and channel.ini into a
 * temporary folder, run an external gradle process there and then read the resulting assets. Each
 * gradle() call rewrites those three files first, so every call in a test starts from the same
 * inputs, while other files such as store.ini stay until the test ends.
 */
package me.ithome.achannel

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.assertEquals
import static org.junit.Assert.assertTrue

// Runs Debian's Gradle on a temporary copy of example/ whose paths point at this checkout.
class PluginImplTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    /**
     * Canonical so that root.path is absolute when it replaces the relative prefix below.
     */
    File root = new File('.').canonicalFile

    String gradle(String task, String extraScript = '') {
        def example = new File(root, 'example')
        new File(temp.root, 'settings.gradle').text = new File(example, 'settings.gradle').text
        new File(temp.root, 'build.gradle').text =
                new File(example, 'build.gradle').text.replace("'../", "'${root.path}/") + extraScript
        assets('channel.ini').parentFile.mkdirs()
        assets('channel.ini').text = new File(example, 'src/main/assets/channel.ini').text
        def process = new ProcessBuilder('gradle', '--no-daemon', '-q', task)
                .directory(temp.root).redirectErrorStream(true).start()
        // The output is read before waitFor so a full pipe cannot stall the child, and a nonzero
        // exit fails the test with that output as the message.
        def output = process.inputStream.text
        assertEquals(output, 0, process.waitFor())
        output
    }

    File assets(String fileName) {
        new File(temp.root, "src/main/assets/${fileName}")
    }

    @Test
    void channelBlockOverridesNameAndFileName() {
        gradle('assembleHuaweiRelease', '''
channel { name = 'store_name'; fileName = 'store.ini' }
android.productFlavors.huawei.resValue 'string', 'store_name', 'hw_override'
''')
        assertEquals('CHANNEL=hw_override', assets('store.ini').text)
        // The default asset keeps its copied content because the channel block sent the write to
        // store.ini.
        assertEquals('CHANNEL=unset\n', assets('channel.ini').text)
    }

    @Test
    void assetsChannelTaskPrints() {
        assertTrue(gradle('assets_channel').contains('Hi this is mergeAssets'))
    }

    @Test
    void rewritesChannelAfterGenerateTask() {
        gradle('assembleXiaomiDebug')
        assertEquals('CHANNEL=mi_store', assets('channel.ini').text)
        // The build type comes from the generate task's name
        gradle('assembleHuawei')
        assertEquals('CHANNEL=hw_store', assets('channel.ini').text)
        gradle('generateXiaomiReleaseResources')
        assertEquals('CHANNEL=mi_store', assets('channel.ini').text)
        // A camel-case flavor keeps its inner capitals in the resValues path; the assets folder is made
        gradle('assembleGooglePlayDebug', '''
android.productFlavors { googlePlay { resValue 'string', 'channel_string', 'gp_store' } }
delete 'src/main/assets'
''')
        assertEquals('CHANNEL=gp_store', assets('channel.ini').text)
    }

    @Test
    void requestWithoutFlavorLeavesAssets() {
        // A variant with no flavor must report no match and leave the copied asset unchanged.
        assertTrue(gradle('assembleDebug').contains('NO MATCH FOUND'))
        assertEquals('CHANNEL=unset\n', assets('channel.ini').text)
    }
}
