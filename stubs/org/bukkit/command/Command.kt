// Bukkit サーバー API のスタンドイン（本物の Minecraft サーバーの代わり）。プラグイン jar には含めない。
package org.bukkit.command

class Command(val name: String)

interface CommandSender {
    fun hasPermission(name: String): Boolean
    fun sendMessage(message: String)
}
