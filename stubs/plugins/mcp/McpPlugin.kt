// STAND-IN for the code of the marketplace's assistant bridge plugin (mcp); the build makes its JAR
// (target/stub-plugins/mcp), which stubs/LocalServer.java puts in the package. It takes an
// assistant's navigation commands on a loopback port (the `devtool.mcpPort` setting, or
// DEVTOOL_MCP_PORT; 8799 when unset), one a line, and answers each with one line from the app's
// navigator: `ui_destinations` gets the destinations as a JSON array, any other command "ok" or
// "error: " and the navigator's message.
package stub.mcp

import app.ui.plugins.EffectBus
import ge.devtool.app.plugin.api.Plugin
import ge.devtool.app.plugin.api.PluginContext
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.swing.SwingUtilities
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class McpPlugin : Plugin {
    private var server: ServerSocket? = null
    private var acceptor: Thread? = null

    override fun start(context: PluginContext) {
        val port = System.getProperty("devtool.mcpPort") ?: System.getenv("DEVTOOL_MCP_PORT") ?: "8799"
        val socket = ServerSocket(port.toInt(), 8, InetAddress.getLoopbackAddress())
        server = socket
        acceptor = thread(isDaemon = true, name = "mcp-plugin") {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        val out = client.getOutputStream().bufferedWriter()
        client.getInputStream().bufferedReader().lineSequence().filter { it.isNotBlank() }.forEach { line ->
            out.write(answer(line.trim()))
            out.newLine()
            out.flush()
        }
    }

    private fun answer(command: String): String {
        var reply = ""
        SwingUtilities.invokeAndWait {
            val navigator = EffectBus.listener()
            reply = when {
                navigator == null -> "error: no project is open"
                command == "ui_destinations" -> JsonArray(
                    navigator.destinations.map { buildJsonObject { put("id", it.id); put("description", it.description) } },
                ).toString()
                else -> navigator.execute(command)?.let { "error: $it" } ?: "ok"
            }
        }
        return reply
    }

    // Returns once the accept thread has ended, so the port is free for a new copy.
    override fun close() {
        server?.close()
        acceptor?.join()
    }
}
