/*
 * Serves as the Bukkit plugin entry point that loads scheduled event definitions and hands them to
 * an EventScheduler. On enable it writes default config and sample event files first, then
 * reload() reads the configured time zone, loads every event from the events folder and starts the
 * scheduler with them. The same reload path runs again from the reload command. The /scheduler
 * command exposes reload, list and info, all gated by a single admin permission.
 */
package com.welnoto.ultimateScheduler

import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.bukkit.ChatColor
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.plugin.java.JavaPlugin

class UltimateScheduler : JavaPlugin() {
    private val scheduler = EventScheduler(this)
    /**
     * Used by list and info output to print day.month.year and 24-hour hour:minute.
     */
    private val dtFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    override fun onEnable() {
        // Both file-writing steps must finish before reload() so that a first start already reads
        // the config and the sample events.
        saveDefaultConfig()
        copyDefaultEvents()
        reload()
        logger.info("UltimateScheduler enabled.")
    }

    override fun onDisable() {
        scheduler.stop()
    }

    private fun reload() {
        reloadConfig()
        // Any failure to parse the configured zone, such as an unknown region id, falls back to
        // UTC so enable and reload keep going.
        val zoneId = try {
            ZoneId.of(config.getString("timezone", "UTC") ?: "UTC")
        } catch (e: Throwable) {
            logger.warning("Invalid timezone in config, falling back to UTC")
            ZoneId.of("UTC")
        }
        val eventsDir = File(dataFolder, "events")
        // The same zone goes to the loader and the scheduler, so event times are read and run in
        // one zone.
        val events = EventLoader.loadAll(eventsDir, zoneId)
        logger.info("Loaded ${events.size} event(s).")
        scheduler.start(events, zoneId)
    }

    private fun copyDefaultEvents() {
        val eventsDir = File(dataFolder, "events")
        // Samples are copied only when the events folder is missing, so sample files deleted later
        // are not restored.
        if (!eventsDir.exists()) {
            eventsDir.mkdirs()
            listOf("bor_event.yml","monthly_ev.yml","one_time.yml").forEach { name ->
                val resource = getResource("events/$name") ?: return@forEach
                val dest = File(eventsDir, name)
                if (!dest.exists()) {
                    dest.outputStream().use { out -> resource.copyTo(out) }
                }
            }
        }
    }

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // The check runs before any subcommand, including the usage message.
        if (!sender.hasPermission("ultimatescheduler.admin")) {
            sender.sendMessage("${ChatColor.RED}No permission.")
            return true
        }
        // Locale.ROOT makes "RELOAD" match whatever the server locale is, and no argument gives
        // null, which falls through to usage.
        when (args.getOrNull(0)?.lowercase(Locale.ROOT)) {
            "reload" -> {
                reload()
                sender.sendMessage("${ChatColor.GREEN}UltimateScheduler reloaded.")
                return true
            }
            "list" -> {
                val upcoming = scheduler.listUpcoming()
                if (upcoming.isEmpty()) {
                    sender.sendMessage("${ChatColor.YELLOW}No upcoming events.")
                } else {
                    sender.sendMessage("${ChatColor.GOLD}Upcoming events:")
                    for ((time, def) in upcoming) {
                        sender.sendMessage("  " + ChatColor.AQUA + def.id + ChatColor.WHITE + " -> " + dtFormatter.format(time))
                    }
                }
                return true
            }
            "info" -> {
                val id = args.getOrNull(1)
                if (id == null) {
                    sender.sendMessage("${ChatColor.RED}Usage: /scheduler info <event>")
                    return true
                }
                // Only queued entries are searched, and the first exact, case-sensitive id match
                // wins.
                val entry = scheduler.listUpcoming().firstOrNull { it.second.id == id }
                if (entry == null) {
                    sender.sendMessage("${ChatColor.RED}Event '$id' not found in queue.")
                    return true
                }
                val (time, def) = entry
                sender.sendMessage("${ChatColor.GOLD}Event: " + ChatColor.AQUA + def.id)
                sender.sendMessage("  " + ChatColor.GRAY + "Description: " + def.description)
                sender.sendMessage("  " + ChatColor.GRAY + "Repeatable: " + def.repeatable)
                sender.sendMessage("  " + ChatColor.GRAY + "Next run: " + dtFormatter.format(time))
                sender.sendMessage("  " + ChatColor.GRAY + "Commands: " + def.commands.joinToString(", "))
                return true
            }
        }
        // Returning true here keeps Bukkit from printing its own usage text.
        sender.sendMessage("${ChatColor.YELLOW}Usage: /scheduler <reload|list|info <event>>")
        return true
    }
}
