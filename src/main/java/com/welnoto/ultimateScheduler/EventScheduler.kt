/*
 * Runs event commands in time order by keeping a queue of (fire time, definition) pairs sorted by
 * time, with only one delayed Bukkit task pending, for the head. start cancels any old task,
 * rebuilds the queue from each event's next execution after now, and schedules the head. Each task
 * dispatches the head's commands, removes it, re-inserts the event if it is repeatable, and then
 * chains the next task.
 */
package com.welnoto.ultimateScheduler

import java.time.ZoneId
import java.time.ZonedDateTime

import org.bukkit.Bukkit
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitTask

class EventScheduler(private val plugin: JavaPlugin) {

    private var task: BukkitTask? = null
    private var queue = ArrayDeque<Pair<ZonedDateTime, EventDefinition>>()
    private var zone: ZoneId = ZoneId.of("UTC")

    /**
     * zone is set before buildQueue because both "now" values use it. stop is called first so an
     * old task chain cannot keep running alongside the new one.
     */
    fun start(events: List<EventDefinition>, zone: ZoneId) {
        this.zone = zone
        stop()
        buildQueue(events)
        scheduleNext()
    }

    fun stop() {
        task?.cancel()
        task = null
    }

    private fun buildQueue(events: List<EventDefinition>) {
        val now = ZonedDateTime.now(zone)
        // Events whose nextExecution returns null are left out of the queue.
        queue = events
            .mapNotNull { def ->
                def.nextExecution(now)?.let { Pair(it, def) }
            }
            .sortedBy { it.first }
            .let { ArrayDeque(it) }
    }

    private fun scheduleNext() {
        if (queue.isEmpty()) {
            plugin.logger.info("No upcoming events.")
            return
        }

        val (fireAt, def) = queue.first()
        val now = ZonedDateTime.now(zone)
        // 20 server ticks per second
        val delayTicks = ((fireAt.toEpochSecond() - now.toEpochSecond()) * 20L).coerceAtLeast(1L)

        task = Bukkit.getScheduler().runTaskLater(plugin, Runnable {
            fire(def)
            queue.removeFirst()

            if (def.repeatable) {
                // The next time is computed from the moment after firing, not from fireAt.
                val nextFire = def.nextExecution(ZonedDateTime.now(zone))
                if (nextFire != null) {
                    insertSorted(Pair(nextFire, def))
                }
            }

            scheduleNext()
        }, delayTicks)
    }

    private fun fire(def: EventDefinition) {
        plugin.logger.info("Firing event '${def.id}'")
        val console = Bukkit.getServer().consoleSender
        def.commands.forEach { cmd -> Bukkit.dispatchCommand(console, cmd) }
    }

    /**
     * The entry goes before the first strictly later one, so an entry with an equal time lands
     * after the existing entries with that time.
     */
    private fun insertSorted(entry: Pair<ZonedDateTime, EventDefinition>) {
        val idx = queue.indexOfFirst { it.first > entry.first }
        if (idx == -1) queue.addLast(entry) else queue.add(idx, entry)
    }

    /**
     * This returns a copy, so callers cannot change the live queue.
     */
    fun listUpcoming(): List<Pair<ZonedDateTime, EventDefinition>> = queue.toList()
}
