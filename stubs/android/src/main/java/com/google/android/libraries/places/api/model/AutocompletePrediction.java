// Stand-in for com.google.android.libraries.places.api.model.AutocompletePrediction (Places SDK,
// whose dependencies the registry does not resolve). Only what CitiesAdapter reads; nothing in the
// app makes predictions.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

/** One place suggested for a search text. */
public abstract class AutocompletePrediction {
    public abstract String getPlaceId();

    /** The place's full description, with the matched parts styled (none when style is null). */
    public abstract SpannableString getFullText(CharacterStyle matchStyle);
}
