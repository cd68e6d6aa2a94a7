package app.settings

import androidx.preference.Preference

/** A preference summary provider of the merged factories (app.media4). */
interface ProviderWithSummary : Preference.SummaryProvider<Preference>
