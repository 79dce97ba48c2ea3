/*
 * Orders chapters by the integer made from the digits of number(), so "2a" (2) sorts before "10"
 * (10).
 */
package sk.calderen.chabad.ui

import unnamed.LibBookQuery

class LibraryChapterComparator : Comparator<LibBookQuery.Chapter>{
    override fun compare(o1: LibBookQuery.Chapter, o2: LibBookQuery.Chapter) = compareValues(o1.number().filter { it.isDigit() }.toInt(), o2.number().filter { it.isDigit() }.toInt())
}
