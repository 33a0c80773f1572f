package app.ui.plugins

import java.io.File
import java.util.prefs.Preferences
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The trial: [TRIAL_DAYS] days from the first start on this machine.
 *
 * The first start and the latest time seen are kept twice, in [file] (the data folder) and in
 * [prefs] (the user's Java preferences, outside the data folder); the earliest start and the
 * latest time seen count. So moving or clearing the data folder doesn't restart the trial, and a
 * clock set back gives no days back.
 */
class TrialClock(
    private val file: File,
    private val prefs: Preferences,
    private val now: () -> Long = System::currentTimeMillis,
) {
    @Serializable
    private data class Record(val start: Long, val lastSeen: Long)

    /** Whole days of trial left, counting a started day; 0 once it has run out. */
    @Synchronized
    fun daysLeft(): Int {
        val time = now()
        val records = listOfNotNull(readFile(), readPrefs())
        // A start later than now counts as a trial that has run out, and stays so.
        val start = records.minOfOrNull { it.start }?.let { if (it > time) time - TRIAL_DAYS * DAY_MS else it } ?: time
        val lastSeen = maxOf(time, start, records.maxOfOrNull { it.lastSeen } ?: time)
        write(Record(start, lastSeen))
        val left = TRIAL_DAYS * DAY_MS - (lastSeen - start)
        return if (left <= 0) 0 else ((left + DAY_MS - 1) / DAY_MS).toInt()
    }

    private fun readFile(): Record? = runCatching { Json.decodeFromString<Record>(file.readText()) }.getOrNull()

    private fun readPrefs(): Record? {
        val start = prefs.getLong(START, -1)
        return if (start < 0) null else Record(start, prefs.getLong(LAST_SEEN, start))
    }

    private fun write(record: Record) {
        runCatching { file.parentFile?.mkdirs(); file.writeText(Json.encodeToString(record)) }
        runCatching {
            prefs.putLong(START, record.start)
            prefs.putLong(LAST_SEEN, record.lastSeen)
            prefs.flush()
        }
    }

    companion object {
        /** No text in the app names the trial's length; this build gives 14 days. */
        const val TRIAL_DAYS = 14
        private const val DAY_MS = 24L * 60 * 60 * 1000
        private const val START = "trialStart"
        private const val LAST_SEEN = "trialLastSeen"
    }
}
