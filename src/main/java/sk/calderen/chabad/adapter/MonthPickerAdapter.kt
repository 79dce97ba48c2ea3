package sk.calderen.chabad.adapter

import com.super_rabbit.wheel_picker.WheelAdapter

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Adapter which provides gregorian months.
 */
class MonthPickerAdapter: WheelAdapter {
    /**
     * Twelve names with January at index 0, so valid indexes are 0..11. They are printed by
     * SimpleDateFormat("MMMM") in the default locale when the adapter is built, the form the
     * calendar scrolls to and parses back.
     */
    private val months: Array<String> = Array(12) { month ->
        val calendar = Calendar.getInstance()
        // Day 1 first, so no month overflows into the next one.
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.MONTH, month)
        SimpleDateFormat("MMMM").format(calendar.time)
    }
    override fun getMaxIndex(): Int {
        return getSize() - 1
    }

    override fun getMinIndex(): Int {
        return 0
    }

    override fun getValue(position: Int): String {
        return when {
            // Positions just outside the range wrap by one cycle. For example, -1 gives months[11]
            // and 12 gives months[0].
            position in minIndex..maxIndex -> months[position]
            position <= maxIndex -> months[position + getSize()]
            position >= minIndex -> months[position - getSize()]
            else -> ""
        }
    }

    fun getSize(): Int {
        return months.size
    }

    override fun getPosition(value: String): Int {
        // An unknown name gives -1 from indexOf, which clamps to 0 (January).
        return clamp(months.indexOf(value), minIndex, maxIndex)
    }

    override fun getTextWithMaximumLength(): String {
        return months.maxByOrNull { it.length } ?: ""
    }

    fun clamp(value: Int, min: Int, max: Int) = when {
        value < min -> min
        value > max -> max
        else -> value
    }
}
