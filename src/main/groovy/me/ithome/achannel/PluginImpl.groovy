/*
 * Gradle plugin that registers a `channel` extension and a placeholder task, then listens for
 * every executed task. After any task whose name starts with `generate` and ends with `Resources`,
 * rewrite_channel works out the flavor and build type from the task names requested at launch. It
 * then reads the generated resValues XML, takes the string named by the extension, and writes it
 * into the assets file under src/main.
 */
package me.ithome.achannel

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.execution.TaskExecutionListener
import org.gradle.api.tasks.TaskState

class PluginImpl implements Plugin<Project> {
    @Override
    void apply(Project project) {
        // The last two arguments go to the ChannelExtension constructor as defaults, which a build
        // script can override through the `channel` block.
        project.extensions.create(
                "channel",
                ChannelExtension.class,
                "channel_string",
                "channel.ini"
        )
        project.task("assets_channel") {
            group("assetschannel")
            doLast {
                println("Hi this is mergeAssets")
            }
        }


        project.gradle.taskGraph.addTaskExecutionListener(new TaskExecutionListener() {

            @Override
            void beforeExecute(Task task) {

            }

            @Override
            void afterExecute(Task task, TaskState taskState) {
                // Rewrite the channel file once the resources of a variant have been generated
                if (task.name.startsWith("generate") && task.name.endsWith("Resources")) {
                    // The task name is passed on so the build type can still be read from it when
                    // the requested tasks name none.
                    rewrite_channel(project, task.name)
                }
            }
        })
    }

    static def rewrite_channel(Project project, String taskName) {
        def buildDir = project.buildDir.absolutePath

        def flavorDir = getCurrentFlavor(project)
        def buildType = getCurrentBuildType(project, taskName)
        // An empty string is how both helpers report no match; returning here avoids parsing a
        // path with missing segments.
        if (flavorDir == '' || buildType == '') {
            return null
        }

        println(flavorDir)
        println(buildType)

        // Arguments are validating=false, namespaceAware=true, allowDocTypeDeclaration=false.
        def resParser = new XmlParser(false, true, false)
        def resXml = resParser.parse("${buildDir}/generated/res/resValues/${flavorDir}/${buildType}/values/generated.xml")
        // Takes the first `<string>` element whose `name` attribute equals the configured name.
        def channelElement = resXml.string.find {
            it.@name.equals(project.channel.name)
        }
        if (channelElement == null) {
            return null
        }
        def channelValue = channelElement.text()
        println(channelValue)

        def assetsPath = "${project.projectDir}/src/main/assets/${project.channel.fileName}"
        println(assetsPath)

        def assetsFile = new File(assetsPath)
        assetsFile.parentFile.mkdirs()
        // Replaces the whole file with one line, e.g. `CHANNEL=foo`.
        assetsFile.write("CHANNEL=$channelValue", "UTF-8")
    }

    static def getCurrentFlavor(Project project) {
        // The task request list is flattened to text, so the patterns below match anywhere in it.
        String tskReqStr = project.gradle.getStartParameter().getTaskRequests().toString()
        Pattern pattern = null

        if (tskReqStr.contains("assemble") && (tskReqStr.contains("Release") || tskReqStr.contains("Debug"))) {
            // The greedy `\w+` backtracks so the suffix can match, e.g. `assembleFooBarRelease` gives
            // group 1 `FooBar`, returned as `fooBar`.
            pattern = Pattern.compile("assemble(\\w+)(Release|Debug)")
        } else if (tskReqStr.contains("assemble")) {
            // With no build type suffix, group 1 takes everything after `assemble`, e.g.
            // `assembleFoo` gives `foo`.
            pattern = Pattern.compile("assemble(\\w+)")
        } else {
            pattern = Pattern.compile("generate(\\w+)(Release|Debug)")
        }

        Matcher matcher = pattern.matcher(tskReqStr)

        if (matcher.find()) {
            return matcher.group(1).uncapitalize()
        } else {
            println("NO MATCH FOUND")
            return ""
        }
    }

    static def getCurrentBuildType(Project project, String taskName) {
        String tskReqStr = project.gradle.getStartParameter().getTaskRequests().toString()

        // Release is checked first, so it wins when both words appear; the request text is tried
        // before the current task name.
        if (tskReqStr.contains("Release") || taskName.contains("Release")) {
            return "release"
        } else if (tskReqStr.contains("Debug") || taskName.contains("Debug")) {
            return "debug"
        } else {
            println("NO MATCH FOUND")
            return ""
        }
    }
}
