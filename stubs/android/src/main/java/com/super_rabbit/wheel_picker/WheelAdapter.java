// Stand-in for com.super_rabbit.wheel_picker.WheelAdapter (WheelPicker), which the Maven registry
// does not serve. The members HebrewMonthPickerAdapter implements.
package com.super_rabbit.wheel_picker;

/** Supplies the texts a {@link WheelPicker} shows for the positions minIndex..maxIndex. */
public interface WheelAdapter {
    /** The text shown at a position. */
    String getValue(int position);

    /** The position showing a text. */
    int getPosition(String value);

    /** The longest text, used to size the wheel. */
    String getTextWithMaximumLength();

    int getMaxIndex();

    int getMinIndex();
}
