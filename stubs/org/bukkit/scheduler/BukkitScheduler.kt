// Bukkit サーバー API のスタンドイン（本物の Minecraft サーバーの代わり）。プラグイン jar には含めない。
package org.bukkit.scheduler

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.bukkit.plugin.java.JavaPlugin

class BukkitScheduler {
    /** サーバーのメインスレッド: タスクもコンソールのコマンドもここで動く */
    val mainThread: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "Server thread").apply { isDaemon = true } }

    /** 1 秒 20 tick で delayTicks 後に task を実行する */
    fun runTaskLater(plugin: JavaPlugin, task: Runnable, delayTicks: Long): BukkitTask {
        // Ignores plugin; Bukkit rejects a disabled one.
        val future = mainThread.schedule(task, delayTicks * 50, TimeUnit.MILLISECONDS)
        return BukkitTask { future.cancel(false) }
    }
}

fun interface BukkitTask {
    fun cancel()
}
