/*
 * Computes when each kind of scheduled event should next run: daily, weekly, monthly, or once at a
 * fixed instant. Callers pass a reference time and get back the next strictly later run time in
 * the same zone, or null when there is none. The daily, weekly and monthly kinds return null when
 * repeatable is false; the one-time kind never repeats.
 */
package com.welnoto.ultimateScheduler

import java.time.DayOfWeek
import java.time.LocalTime
import java.time.ZonedDateTime

/**
 * イベントの定義。
 * id, 説明, 実行コマンドなどを保持し、
 * 繰り返し種別ごとに次回実行時刻を計算する。
 */
sealed class EventDefinition {

    /** イベントの一意な識別子 */
    abstract val id: String
    /** イベントの説明 */
    abstract val description: String
    /** 繰り返し対象かどうか（oneTime は false 固定） */
    abstract val repeatable: Boolean
    /** 実行するコマンドリスト */
    abstract val commands: List<String>

    /**
     * 指定時刻より後の次回実行日時を計算する。
     * @param now 基準時刻
     * @return 次回実行日時、または null（実行しない）
     */
    abstract fun nextExecution(now: ZonedDateTime): ZonedDateTime?

    /** 日次イベント: 毎日指定時刻に実行 */
    data class Daily(
        override val id: String,
        override val description: String,
        override val repeatable: Boolean,
        override val commands: List<String>,
        val time: LocalTime
    ) : EventDefinition() {
        override fun nextExecution(now: ZonedDateTime): ZonedDateTime? {
            // 繰り返さない設定なら次回なし
            if (!repeatable) return null
            // Only the hour and minute of time are kept, because seconds and nanoseconds are
            // zeroed. With now at 10:30 and time 09:00, this gives 09:00 today, which is not after
            // now, so the result moves to 09:00 tomorrow. An exact match also moves to the next
            // day.
            var next = now.with(time).withNano(0).withSecond(0)
            // 現在時刻より過去なら翌日に進める
            if (!next.isAfter(now)) next = next.plusDays(1)
            return next
        }
    }

    /** 週次イベント: 毎週指定曜日の指定時刻に実行 */
    data class Weekly(
        override val id: String,
        override val description: String,
        override val repeatable: Boolean,
        override val commands: List<String>,
        val weekday: DayOfWeek,
        val time: LocalTime
    ) : EventDefinition() {
        override fun nextExecution(now: ZonedDateTime): ZonedDateTime? {
            if (!repeatable) return null
            // with(weekday) stays inside the current Monday-to-Sunday week and can move backwards.
            // With now on Wednesday and weekday Monday, it gives this week's Monday, so the next
            // line advances it by one week.
            var next = now.with(weekday).with(time).withNano(0).withSecond(0)
            if (!next.isAfter(now)) next = next.plusWeeks(1)
            return next
        }
    }

    /** 月次イベント: 毎月指定日の指定時刻に実行 */
    data class Monthly(
        override val id: String,
        override val description: String,
        override val repeatable: Boolean,
        override val commands: List<String>,
        val dayOfMonth: Int,
        val time: LocalTime
    ) : EventDefinition() {
        override fun nextExecution(now: ZonedDateTime): ZonedDateTime? {
            if (!repeatable) return null
            // The target day is clamped to the month's length, so a dayOfMonth of 31 becomes 30 in
            // April.
            val safeDay = dayOfMonth.coerceAtMost(now.toLocalDate().lengthOfMonth())
            var next = now.withDayOfMonth(safeDay).with(time).withNano(0).withSecond(0)
            if (!next.isAfter(now)) {
                val nextMonth = now.plusMonths(1)
                // The clamp is redone for the following month. With dayOfMonth 31, the run after
                // January 31 lands on February's last day.
                val nextMonthSafeDay = dayOfMonth.coerceAtMost(nextMonth.toLocalDate().lengthOfMonth())
                next = nextMonth.withDayOfMonth(nextMonthSafeDay).with(time).withNano(0).withSecond(0)
            }
            return next
        }
    }

    /**
     * 単発イベント: 指定日時に一度だけ実行する。
     */
    data class OneTime(
        override val id: String,
        override val description: String,
        override val commands: List<String>,
        val executeAt: ZonedDateTime
    ) : EventDefinition() {
        // oneTime は繰り返さない
        override val repeatable: Boolean = false

        /**
         * isAfter is strict, so an executeAt equal to now yields null.
         */
        override fun nextExecution(now: ZonedDateTime): ZonedDateTime? {
            // executeAt が過去の場合は null（実行対象外）
            return if (executeAt.isAfter(now)) executeAt else null
        }

    }
}
