package com.belvetec.ang.netban

import android.content.SharedPreferences

// Ids kept oldest first in one string under "order", so a trim drops the oldest; older versions
// kept them as a string set, which comes back in no order, under legacyKey.
internal fun SharedPreferences.recentIds(legacyKey: String) =
    (getString("order", null)?.split(' ') ?: getStringSet(legacyKey, emptySet()).orEmpty()).toMutableSet()

internal fun SharedPreferences.Editor.putRecentIds(ids: Set<String>, limit: Int): SharedPreferences.Editor =
    putString("order", ids.toList().takeLast(limit).joinToString(" "))
