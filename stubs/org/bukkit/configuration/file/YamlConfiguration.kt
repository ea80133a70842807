// Bukkit サーバー API のスタンドイン（本物の Minecraft サーバーの代わり）。プラグイン jar には含めない。
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.Yaml

class YamlConfiguration(private val values: Map<*, *> = emptyMap<String, Any?>()) {
    /**
     * Paths here are top-level keys only, whereas Bukkit also follows dotted paths into nested
     * sections.
     */
    fun getString(path: String, def: String? = null) = values[path]?.toString() ?: def
    fun getBoolean(path: String, def: Boolean = false) = values[path] as? Boolean ?: def
    fun getInt(path: String, def: Int = 0) = (values[path] as? Number)?.toInt() ?: def
    fun getStringList(path: String) = (values[path] as? List<*>)?.mapNotNull { it?.toString() } ?: emptyList()

    companion object {
        /** ファイルを読む。無いファイルや読めないファイルは空の設定になる */
        @JvmStatic
        fun loadConfiguration(file: File) = YamlConfiguration(
            runCatching { file.reader().use { Yaml().load<Any?>(it) } as? Map<*, *> }.getOrNull() ?: emptyMap<String, Any?>()
        )
    }
}
