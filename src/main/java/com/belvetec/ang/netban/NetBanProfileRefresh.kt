/*
 * Refreshes a group from new text: the store appends first, new ids come from set difference, then
 * old unprotected profiles and new ones duplicating a protected identity are removed.
 */
package com.belvetec.ang.netban

object NetBanProfileRefresh {
    interface Store { fun ids(group: String): Set<String>; fun append(text: String, group: String); fun identity(id: String): String?; fun protectedIds(): Set<String>; fun remove(ids: Set<String>) }
    fun update(text: String, group: String, store: Store): Int {
        require(group.isNotBlank())
        val before = store.ids(group)
        try {
            store.append(text, group)
            val added = store.ids(group) - before
            // Nothing new means the old profiles are kept untouched.
            if (added.isEmpty()) return 0
            check(added.size <= 2000)
            // Protected profiles survive; new profiles that duplicate them are dropped instead
            val protected = before intersect store.protectedIds()
            val acceptedIdentities = protected.mapNotNull { store.identity(it) }.toSet()
            val removeAdded = added.filter { store.identity(it) in acceptedIdentities }.toSet()
            store.remove((before - protected) + removeAdded)
            return added.size
        } catch (e: Exception) { store.remove(store.ids(group) - before); throw e }
    }
}
