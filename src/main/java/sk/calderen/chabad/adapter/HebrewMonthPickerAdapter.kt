/*
 * Feeds a wheel picker the twelve Hebrew month names, indexed from 0 (Nisan) to 11 (Adar).
 */
package sk.calderen.chabad.adapter

import com.super_rabbit.wheel_picker.WheelAdapter

/**
 * Adapter which provides hebrew months.
 */
class HebrewMonthPickerAdapter: WheelAdapter {
    private val months: Array<String> = arrayOf("Nisan", "Iyar", "Sivan", "Tamuz", "Av", "Elul", "Tishri", "Heshvan",
            "Kislev", "Tevet", "Shevat", "Adar")
    override fun getMaxIndex(): Int {
        return getSize() - 1
    }

    override fun getMinIndex(): Int {
        return 0
    }

    override fun getValue(position: Int): String {
        return when {
            position in minIndex..maxIndex -> months[position]
            // An index outside 0..11 is shifted by one cycle, so -1 becomes 11 (Adar) and 12
            // becomes 0 (Nisan).
            position <= maxIndex -> months[position + getSize()]
            position >= minIndex -> months[position - getSize()]
            else -> ""
        }
    }

    fun getSize(): Int {
        return months.size
    }

    override fun getPosition(value: String): Int {
        // An unknown name gets -1 from indexOf, which clamps to 0, so it maps to Nisan.
        return clamp(months.indexOf(value), minIndex, maxIndex)
    }

    override fun getTextWithMaximumLength(): String {
        // Returns Heshvan, the only seven-letter name in the list.
        return months.maxByOrNull { it.length } ?: ""
    }

    fun clamp(value: Int, min: Int, max: Int) = when {
        value < min -> min
        value > max -> max
        else -> value
    }
}
