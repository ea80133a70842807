/*
 * Turns every .yml file in a directory into an event definition, using the file name without its
 * extension as the event id. loadAll hands each file to parse and drops any file that parse
 * rejects. parse picks the event kind from cooldown_type: when that key is absent the file
 * describes a one-time event, and "daily", "weekly" and "monthly" each require their own keys.
 * Every rejection goes through logSkip, which prints the reason to stderr and yields null.
 */
package com.welnoto.ultimateScheduler

import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import org.bukkit.configuration.file.YamlConfiguration

object EventLoader {

    /**
     * If the directory is missing, this creates it and returns an empty list without parsing
     * anything. The result keeps listFiles order and is not sorted.
     */
    fun loadAll(eventsDir: File, zone: ZoneId): List<EventDefinition> {
        if (!eventsDir.exists()) {
            eventsDir.mkdirs()
            return emptyList()
        }
        // listFiles returns null when the path is not a readable directory, which becomes an empty
        // list. The extension must be exactly "yml", so ".YML" and ".yaml" files are ignored.
        return eventsDir.listFiles { f -> f.extension == "yml" }
            ?.mapNotNull { file -> parse(file, zone) }
            ?: emptyList()
    }

    /**
     * The hour may have one or two digits but minutes need two, so "9:05" and "21:30" parse while
     * "9:5" does not.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("H:mm")
    /**
     * The day and month are two digits each and the year is four digits, separated by dots.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    private fun parse(file: File, zone: ZoneId): EventDefinition? {
        val id = file.nameWithoutExtension
        val cfg = YamlConfiguration.loadConfiguration(file)

        val description = cfg.getString("description", "") ?: ""
        val repeatable = cfg.getBoolean("repeatable", true)
        val commands = cfg.getStringList("commands")
        val cooldownType = cfg.getString("cooldown_type")

        // When cooldown_type is absent, the event is one-time. The repeatable value read above is
        // not passed to OneTime.
        if (cooldownType == null) {
            val dateStr = cfg.getString("execute_at") ?: return logSkip(id, "missing cooldown_type or execute_at")
            val timeStr = cfg.getString("time") ?: return logSkip(id, "missing time")

            // getOrElse returns from parse itself, so a bad date skips the file instead of
            // throwing.
            val date = runCatching { LocalDate.parse(dateStr, dateFormatter) }
                .getOrElse { return logSkip(id, "invalid execute_at format (expected dd.MM.yyyy)") }

            val time = parseTime(timeStr) ?: return logSkip(id, "invalid time")
            // The date and time are read as wall-clock values in the zone passed to loadAll.
            val executeAt = ZonedDateTime.of(date, time, zone)
            return EventDefinition.OneTime(id, description, commands, executeAt)
        }

        return when (cooldownType) {
            "daily" -> {
                val timeStr = cfg.getString("time") ?: return logSkip(id, "missing time")
                val time = parseTime(timeStr) ?: return logSkip(id, "invalid time")
                EventDefinition.Daily(id, description, repeatable, commands, time)
            }
            "weekly" -> {
                val weekdayStr = cfg.getString("weekday") ?: return logSkip(id, "missing weekday")
                val weekday = parseWeekday(weekdayStr) ?: return logSkip(id, "invalid weekday")
                val timeStr = cfg.getString("time") ?: return logSkip(id, "missing time")
                val time = parseTime(timeStr) ?: return logSkip(id, "invalid time")
                EventDefinition.Weekly(id, description, repeatable, commands, weekday, time)
            }
            "monthly" -> {
                // A default of -1 makes a missing key fail the 1..31 range check just like an
                // out-of-range number.
                val date = cfg.getInt("date", -1).takeIf { it in 1..31 }
                    ?: return logSkip(id, "missing or invalid date")
                val timeStr = cfg.getString("time") ?: return logSkip(id, "missing time")
                val time = parseTime(timeStr) ?: return logSkip(id, "invalid time")
                EventDefinition.Monthly(id, description, repeatable, commands, date, time)
            }
            else -> logSkip(id, "unknown cooldown_type: $cooldownType")
        }
    }

    private fun parseTime(raw: String): LocalTime? =
        runCatching { LocalTime.parse(raw.trim(), timeFormatter) }.getOrNull()

    /**
     * Only the first three letters are compared after uppercasing, so "Monday", "mon" and
     * "MONDAYS" all map to MONDAY. Input shorter than three letters yields null.
     */
    private fun parseWeekday(raw: String): DayOfWeek? =
        when (raw.uppercase().take(3)) {
            "MON" -> DayOfWeek.MONDAY
            "TUE" -> DayOfWeek.TUESDAY
            "WED" -> DayOfWeek.WEDNESDAY
            "THU" -> DayOfWeek.THURSDAY
            "FRI" -> DayOfWeek.FRIDAY
            "SAT" -> DayOfWeek.SATURDAY
            "SUN" -> DayOfWeek.SUNDAY
            else -> null
        }

    /**
     * The Nothing? return type lets callers write "?: return logSkip(...)" and use it as a when
     * branch in a function returning EventDefinition?. Its only possible value is null.
     */
    private fun logSkip(id: String, reason: String): Nothing? {
        System.err.println("[UltimateScheduler] Skipping event '$id': $reason")
        return null
    }
}
