/*
 * Keeps project session state in companion fields shared by the whole process. The failed set
 * lives only in memory, while the modified project names and the modified flag are written to the
 * default SharedPreferences by save. Creating an instance registers it with the owner's lifecycle,
 * so every onStop of the owner calls save. The instance itself holds nothing.
 */
package app.storage

import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import np.com.softwel.nwash_wq.App

/**
 * Session settings of the projects: the project opened last, the projects that failed to open in
 * this run, the names listed as modified, and whether a project is loading. An instance bound to
 * an activity saves them when the activity stops.
 */
class Settings(owner: LifecycleOwner) : DefaultLifecycleObserver {

    init {
        // Registering here binds saving to the owner through the constructor alone.
        owner.lifecycle.addObserver(this)
    }

    override fun onStop(owner: LifecycleOwner) {
        save()
    }

    companion object {
        private const val KEY_LAST_PROJECT = "last_project"
        private const val KEY_PROJECT_NAMES = "modified_projects"
        private const val KEY_MODIFIED = "project_modified"
        const val DEFAULT_PROJECT = "Default"

        private val failed = HashSet<String>()
        /**
         * Null until projectNames first reads the stored set.
         */
        private var names: MutableSet<String>? = null
        private var loading = false
        private var modified = false

        private val prefs: SharedPreferences
            get() = PreferenceManager.getDefaultSharedPreferences(App.AppContext)

        /** The file name (without .swm2) of the project opened last, "" if none. */
        fun lastProjectName(): String = prefs.getString(KEY_LAST_PROJECT, "") ?: ""

        fun setLastProjectName(name: String) {
            prefs.edit().putString(KEY_LAST_PROJECT, name).apply()
        }

        /**
         * The project to open when none is named: the last one, unless it failed to open in this
         * run or its file is gone, then "Default", "Default 2", ... skipping those that failed.
         */
        fun defaultProjectName(): String {
            val last = lastProjectName()
            // Falls back when the name is blank, has failed in this run or has no .swm2 file in
            // the projects folder.
            if (last.isNotEmpty() && last !in failed && File(getProjectsFolder(), "$last.swm2").exists()) {
                return last
            }
            var name = DEFAULT_PROJECT
            var i = 2
            // Example: with Default and Default 2 in failed, the result is Default 3.
            while (name in failed) {
                name = "$DEFAULT_PROJECT $i"
                i++
            }
            return name
        }

        fun failedProjects(): MutableSet<String> = failed

        fun setProjectLoading(value: Boolean) {
            loading = value
        }

        /** Names of projects with changes not yet uploaded. */
        fun projectNames(): MutableSet<String> {
            // Copied into a new HashSet because the set returned by getStringSet must not be
            // changed; callers edit this copy, and save writes it.
            val n = names ?: HashSet(prefs.getStringSet(KEY_PROJECT_NAMES, emptySet()) ?: emptySet())
            names = n
            return n
        }

        fun setModified(value: Boolean) {
            modified = value
        }

        fun save() {
            // Writes a fresh copy of the names, since SharedPreferences keeps the set it is given;
            // failed and loading are not saved.
            prefs.edit()
                .putStringSet(KEY_PROJECT_NAMES, HashSet(projectNames()))
                .putBoolean(KEY_MODIFIED, modified)
                .apply()
        }
    }
}
