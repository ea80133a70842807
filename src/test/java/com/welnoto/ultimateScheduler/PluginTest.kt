/*
 * Runs the plugin end to end inside the stub Bukkit server. Each test writes config.yml and event
 * files under a temporary root, and loadPlugin then builds the main class named in plugin.yml and
 * calls onEnable. Commands go through Bukkit.dispatchCommand, and a Sender gathers the replies,
 * while commands the plugin hands to the server show up as "[Server] ..." lines on System.out.
 * Every test sets plugin, because the onDisable after each test needs it.
 */
package com.welnoto.ultimateScheduler

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter.ofPattern
import java.util.logging.Handler
import java.util.logging.LogRecord
import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** スタンドインサーバーが読み込んだプラグインを、コマンドで動かすテスト */
class PluginTest {
    @TempDir lateinit var root: File
    private lateinit var plugin: JavaPlugin
    private val dataFolder get() = File(root, "plugins/UltimateScheduler")

    /**
     * Holds only the permission the plugin checks, and only while admin is true.
     */
    private class Sender(private val admin: Boolean = true) : CommandSender {
        val messages = mutableListOf<String>()
        override fun hasPermission(name: String) = admin && name == "ultimatescheduler.admin"
        // A colour code is § plus one character, so removing each pair leaves the plain text that
        // the assertions compare.
        override fun sendMessage(message: String) { messages += message.replace(Regex("§."), "") }
    }

    /**
     * Dispatch runs synchronously on the test thread, so the returned list already holds every
     * reply to this line.
     */
    private fun run(line: String, sender: Sender = Sender()) = sender.also { Bukkit.dispatchCommand(it, line) }.messages

    /** config.yml とイベントファイルを書いてからサーバーに読み込ませる */
    private fun start(vararg events: Pair<String, String>, timezone: String = "UTC") {
        // The events folder exists before the plugin starts, so no default event files are written
        // into it; with no events given, the queue stays empty.
        File(dataFolder, "events").mkdirs()
        File(dataFolder, "config.yml").writeText("timezone: '$timezone'")
        events.forEach { (id, yaml) -> File(dataFolder, "events/$id.yml").writeText(yaml) }
        plugin = Bukkit.getServer().loadPlugin(root)
    }

    /** 分が変わる約 2 秒前にあたるタイムゾーンで、次の分に実行されるイベントを読み込む */
    private fun startDueSoon(): ZonedDateTime {
        // This offset in seconds puts the local second at 58. With UTC second 10 the offset is 48,
        // giving local second 58. With UTC second 59 the offset is 59, and 118 wraps to 58. The
        // next minute then starts about two seconds later, and both events below are set to that
        // minute.
        val zone = ZoneOffset.ofTotalSeconds((58 - LocalTime.now(ZoneOffset.UTC).second + 60) % 60)
        val at = ZonedDateTime.now(zone).plusMinutes(1).withSecond(0).withNano(0)
        val time = "time: '${at.format(ofPattern("H:mm"))}'"
        start("once" to "execute_at: ${at.format(ofPattern("dd.MM.yyyy"))}\n$time\ncommands: [say once]",
            "day" to "cooldown_type: daily\n$time\ncommands: [say day, say again]", timezone = zone.id)
        return at
    }

    /** 約 3.5 秒待つ間にサーバーが表示したもの */
    private fun serverOutputWhileWaiting(): String {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        // The 3.5 seconds cover the roughly two seconds until the due minute plus a margin;
        // finally restores System.out even if the sleep is interrupted.
        try { Thread.sleep(3500) } finally { System.setOut(stdout) }
        return out.toString()
    }

    /**
     * Stops the plugin so that tasks still queued on the shared server thread cannot fire during a
     * later test.
     */
    @AfterEach
    fun disable() = plugin.onDisable()

    @Test
    fun `first start writes config and default events and queues them`() {
        plugin = Bukkit.getServer().loadPlugin(root)
        assertTrue(File(dataFolder, "config.yml").exists())
        val list = run("scheduler list")
        // One header line plus one line per default event file.
        assertEquals(4, list.size)
        listOf("bor_event", "monthly_ev", "one_time").forEach { id ->
            assertTrue(File(dataFolder, "events/$id.yml").exists())
            assertTrue(list.any { it.startsWith("  $id -> ") }, id)
        }
    }

    @Test
    fun `an existing events folder is left as it is`() {
        start("mine" to "execute_at: 01.01.2030\ntime: '10:00'")
        assertEquals(listOf("mine.yml"), File(dataFolder, "events").list()!!.toList())
    }

    @Test
    fun `due events dispatch their commands and only repeatable ones are queued again`() {
        val at = startDueSoon()
        val output = serverOutputWhileWaiting().lines()
        // The stub prints commands that belong to no plugin as [Server] lines, so all three
        // commands of both events must have been dispatched.
        listOf("say once", "say day", "say again").forEach { assertTrue("[Server] $it" in output, it) }
        // The one-time event is gone, and the daily event is queued again for the same minute one
        // day later; list writes times as dd.MM.yyyy HH:mm.
        assertEquals(listOf("Upcoming events:", "  day -> " + at.plusDays(1).format(ofPattern("dd.MM.yyyy HH:mm"))),
            run("scheduler list"))
    }

    @Test
    fun `nothing fires after disable`() {
        startDueSoon()
        plugin.onDisable()
        assertFalse(serverOutputWhileWaiting().contains("[Server]"))
    }

    @Test
    fun `reload rereads events and falls back to UTC for a bad timezone`() {
        start()
        val warnings = mutableListOf<String>()
        plugin.logger.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { warnings += record.message }
            override fun flush() {}
            override fun close() {}
        })
        // These files are written after start, so only the reload below can pick up the bad zone
        // and the new event.
        File(dataFolder, "config.yml").writeText("timezone: Not/AZone")
        File(dataFolder, "events/new.yml").writeText("execute_at: 01.01.2030\ntime: '10:00'")
        assertEquals(listOf("UltimateScheduler reloaded."), run("scheduler reload"))
        assertTrue("Invalid timezone in config, falling back to UTC" in warnings)
        assertEquals(listOf("Upcoming events:", "  new -> 01.01.2030 10:00"), run("scheduler list"))
    }

    @Test
    fun `list shows the queue in time order, or says it is empty`() {
        start()
        assertEquals(listOf("No upcoming events."), run("scheduler list"))
        // Second load in the same test: the stub points scheduler at the newest plugin, and list
        // sorts by run time rather than file order, padding 9:05 to 09:05.
        start("late" to "execute_at: 01.01.2031\ntime: '10:00'", "early" to "execute_at: 01.01.2030\ntime: '9:05'")
        assertEquals(listOf("Upcoming events:", "  early -> 01.01.2030 09:05", "  late -> 01.01.2031 10:00"),
            run("scheduler list"))
    }

    @Test
    fun `info shows an event, or the usage, or that it is not queued`() {
        start("gala" to "execute_at: 01.01.2030\ntime: '20:00'\ndescription: Gala\ncommands: [say a, say b]")
        assertEquals(listOf("Event: gala", "  Description: Gala", "  Repeatable: false",
            "  Next run: 01.01.2030 20:00", "  Commands: say a, say b"), run("scheduler info gala"))
        assertEquals(listOf("Usage: /scheduler info <event>"), run("scheduler info"))
        assertEquals(listOf("Event 'nope' not found in queue."), run("scheduler info nope"))
    }

    @Test
    fun `the command needs the permission and a known sub-command`() {
        start()
        assertEquals(listOf("No permission."), run("scheduler list", Sender(admin = false)))
        val usage = listOf("Usage: /scheduler <reload|list|info <event>>")
        assertEquals(usage, run("scheduler"))
        assertEquals(usage, run("scheduler start"))
    }
}
