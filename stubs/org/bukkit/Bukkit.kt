// Bukkit サーバー API のスタンドイン（本物の Minecraft サーバーの代わり）。プラグイン jar には含めない。
@file:JvmName("Main")
package org.bukkit

import java.io.File
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

object Bukkit {
    private val server = Server()
    private val scheduler = BukkitScheduler()

    @JvmStatic fun getServer() = server
    @JvmStatic fun getScheduler() = scheduler
    @JvmStatic fun dispatchCommand(sender: CommandSender, commandLine: String) = server.dispatchCommand(sender, commandLine)
}

class Server {
    /** すべての権限を持ち、受け取ったメッセージを色コードを除いて表示するコンソール */
    val consoleSender = object : CommandSender {
        override fun hasPermission(name: String) = true
        override fun sendMessage(message: String) = println(message.replace(Regex("§."), ""))
    }
    private val commands = mutableMapOf<String, JavaPlugin>()

    /** クラスパスの plugin.yml を読み、main クラスを作って plugins/<name>/ を与え、有効化する */
    fun loadPlugin(serverFolder: File): JavaPlugin {
        val description = Yaml().load<Map<String, Any?>>(javaClass.getResourceAsStream("/plugin.yml"))
        val plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.dataFolder = File(serverFolder, "plugins/${description["name"]}")
        (description["commands"] as Map<*, *>).keys.forEach { commands[it.toString()] = plugin }
        plugin.onEnable()
        return plugin
    }

    /** プラグインのコマンドならその onCommand へ渡し、それ以外はサーバーのコマンドとして表示する */
    fun dispatchCommand(sender: CommandSender, commandLine: String): Boolean {
        val words = commandLine.trim().split(Regex("\\s+"))
        val name = words[0].lowercase()
        // A line whose first word no plugin registered is only printed as "[Server] <line>" and
        // true is returned, whereas a real Bukkit server would run a vanilla command such as say.
        val plugin = commands[name] ?: return true.also { println("[Server] $commandLine") }
        return plugin.onCommand(sender, Command(name), words[0], words.drop(1).toTypedArray())
    }
}

enum class ChatColor(private val code: Char) {
    AQUA('b'), GOLD('6'), GRAY('7'), GREEN('a'), RED('c'), WHITE('f'), YELLOW('e');

    override fun toString() = "§$code"
}

/** スタンドインサーバーの起動: 標準入力の各行をコンソールのコマンドとして、サーバースレッドで実行する */
fun main() {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%1\$tT %4\$s]: [%3\$s] %5\$s%n")
    val serverThread = Bukkit.getScheduler().mainThread
    val plugin = serverThread.submit<JavaPlugin> { Bukkit.getServer().loadPlugin(File(".")) }.get()
    generateSequence(::readLine).takeWhile { it.trim() != "stop" }.filter { it.isNotBlank() }.forEach { line ->
        serverThread.submit { Bukkit.dispatchCommand(Bukkit.getServer().consoleSender, line) }.get()
    }
    serverThread.submit(plugin::onDisable).get()
    serverThread.shutdownNow()
}
