package com.fenranix.app.data.i18n

/** Snapshot of the active locale pack with fallback resolution. */
class Strings(
    val current: Map<String, String> = emptyMap(),
    val fallback: Map<String, String> = emptyMap(),
) {
    /** Lookup with fallback to the fallback pack, then to the key itself. */
    fun tr(key: String): String = current[key] ?: fallback[key] ?: key

    /** tr with positional {0}, {1}, ... substitution. */
    fun tr(key: String, vararg args: Any?): String {
        var s = tr(key)
        // Replacement runs in order, so an argument containing "{1}" is itself replaced by the
        // next argument. Null becomes empty.
        args.forEachIndexed { i, a -> s = s.replace("{$i}", a?.toString() ?: "") }
        return s
    }
}
