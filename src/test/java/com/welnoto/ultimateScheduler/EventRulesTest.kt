/*
 * Tests EventLoader.loadAll, which turns each .yml file in a folder into an EventDefinition named
 * after the file, and nextExecution, which gives the next run after a given instant or null. Every
 * case uses fixed UTC instants in 2027, so no result depends on the real clock. Skipped files are
 * checked through the lines loadAll prints to System.err.
 */
package com.welnoto.ultimateScheduler

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZoneOffset.UTC
import java.time.ZonedDateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** イベントファイルの読み込みと次回実行時刻の規則 */
class EventRulesTest {
    @TempDir lateinit var dir: File

    private fun write(id: String, yaml: String) = File(dir, "$id.yml").writeText(yaml)
    private fun at(month: Int, day: Int, hour: Int) = ZonedDateTime.of(2027, month, day, hour, 0, 0, 0, UTC)
    /**
     * 10 February 2027 is a Wednesday, and February 2027 has 28 days; the weekly and monthly cases
     * rely on both.
     */
    private val wednesdayNoon = at(2, 10, 12)

    @Test
    fun `each kind of file loads to its definition`() {
        write("d", "cooldown_type: daily\ntime: '7:30'\ncommands: [say hi]")
        write("w", "cooldown_type: weekly\nweekday: friday\ntime: '20:00'\nrepeatable: false")
        write("m", "cooldown_type: monthly\ndate: 31\ntime: '12:00'\ndescription: Pay day")
        write("o", "execute_at: 24.12.2030\ntime: '18:00'")
        // Not a .yml file, so loadAll must ignore it even though its content is a valid daily
        // event.
        File(dir, "notes.txt").writeText("cooldown_type: daily\ntime: '7:30'")
        // Omitted fields load as an empty description, repeatable true and no commands; the
        // results are compared as a set because the order of loaded files is not asserted.
        assertEquals(setOf(
            EventDefinition.Daily("d", "", true, listOf("say hi"), LocalTime.of(7, 30)),
            EventDefinition.Weekly("w", "", false, emptyList(), DayOfWeek.FRIDAY, LocalTime.of(20, 0)),
            EventDefinition.Monthly("m", "Pay day", true, emptyList(), 31, LocalTime.NOON),
            EventDefinition.OneTime("o", "", emptyList(), ZonedDateTime.of(2030, 12, 24, 18, 0, 0, 0, UTC))
        ), EventLoader.loadAll(dir, UTC).toSet())
    }

    @Test
    fun `a file with a missing or bad field is skipped and the others load`() {
        val reasons = mapOf(
            "no_time" to ("cooldown_type: daily" to "missing time"),
            "bad_time" to ("cooldown_type: daily\ntime: '25:00'" to "invalid time"),
            "bad_weekday" to ("cooldown_type: weekly\nweekday: XYZ\ntime: '8:00'" to "invalid weekday"),
            "bad_date" to ("cooldown_type: monthly\ndate: 32\ntime: '8:00'" to "missing or invalid date"),
            "bad_execute_at" to ("execute_at: 2030-01-01\ntime: '8:00'" to "invalid execute_at format (expected dd.MM.yyyy)"),
            "unknown_type" to ("cooldown_type: hourly" to "unknown cooldown_type: hourly"))
        reasons.forEach { (id, file) -> write(id, file.first) }
        write("good", "cooldown_type: daily\ntime: '8:00'")
        val err = ByteArrayOutputStream()
        val stderr = System.err
        // Autoflush sends each printed line to the buffer at once, and the finally below puts the
        // real stream back even if loadAll throws.
        System.setErr(PrintStream(err, true))
        val loaded = try { EventLoader.loadAll(dir, UTC) } finally { System.setErr(stderr) }
        assertEquals(listOf("good"), loaded.map { it.id })
        // Each reason must appear as a whole line of the captured output, so both the prefix and
        // the exact wording are checked.
        reasons.forEach { (id, file) ->
            assertTrue("[UltimateScheduler] Skipping event '$id': ${file.second}" in err.toString().lines(), id)
        }
    }

    @Test
    fun `repeating events move past now, monthly clamped to the month's length`() {
        val daily = EventDefinition.Daily("d", "", true, emptyList(), LocalTime.of(11, 0))
        // 11:00 today is already past at 12:00, so the next run is 11:00 on 11 February.
        assertEquals(at(2, 11, 11), daily.nextExecution(wednesdayNoon))
        val weekly = EventDefinition.Weekly("w", "", true, emptyList(), DayOfWeek.WEDNESDAY, LocalTime.of(11, 0))
        // Today is Wednesday but 11:00 has passed, so the run moves a full week to 17 February.
        assertEquals(at(2, 17, 11), weekly.nextExecution(wednesdayNoon))
        val monthly = EventDefinition.Monthly("m", "", true, emptyList(), 31, LocalTime.of(9, 0))
        // Date 31 does not exist in February 2027, so it clamps to the 28th; from 10:00 on the
        // 28th that run is past, and March gives the full 31st.
        assertEquals(at(2, 28, 9), monthly.nextExecution(wednesdayNoon))
        assertEquals(at(3, 31, 9), monthly.nextExecution(at(2, 28, 10)))
    }

    @Test
    fun `non-repeatable and past one-time events have no next run`() {
        assertNull(EventDefinition.Daily("d", "", false, emptyList(), LocalTime.NOON).nextExecution(wednesdayNoon))
        assertNull(EventDefinition.OneTime("o", "", emptyList(), at(2, 10, 11)).nextExecution(wednesdayNoon))
    }
}
