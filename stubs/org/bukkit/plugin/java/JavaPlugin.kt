// Bukkit サーバー API のスタンドイン（本物の Minecraft サーバーの代わり）。プラグイン jar には含めない。
package org.bukkit.plugin.java

import java.io.File
import java.io.InputStream
import java.util.logging.Logger
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.YamlConfiguration

abstract class JavaPlugin {
    /** plugins/<name>/: サーバーが読み込み時に与える */
    lateinit var dataFolder: File
        internal set
    val logger: Logger get() = Logger.getLogger(dataFolder.name)
    /**
     * Stays empty until reloadConfig runs, whereas Bukkit's getConfig loads config.yml on first
     * use.
     */
    var config = YamlConfiguration()
        private set

    open fun onEnable() {}
    open fun onDisable() {}
    open fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>) = false

    fun getResource(filename: String): InputStream? = javaClass.classLoader.getResourceAsStream(filename)

    /** jar の config.yml をデータフォルダーへ書く（既にあれば何もしない） */
    fun saveDefaultConfig() {
        val file = File(dataFolder, "config.yml")
        if (file.exists()) return
        dataFolder.mkdirs()
        getResource("config.yml")?.use { input -> file.outputStream().use { input.copyTo(it) } }
    }

    fun reloadConfig() {
        config = YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml"))
    }
}
