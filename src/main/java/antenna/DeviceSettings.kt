/*
 * Keeps a map from device name to model in memory and stores it as one "name,model" line per entry
 * in a file in the app folder. load replaces the map from the file. save rewrites the whole file
 * from the map, and putModel saves after every change. Call load first: until then the map is
 * empty, so findModel returns null and putModel would overwrite the file with only the entries put
 * since.
 */
package antenna

import android.util.Log
import app.storage.getAppFolder
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException

object DeviceSettings {
    private var settings = HashMap<String, String>()
    private val settingsFile = File(getAppFolder(), "device_settings.dat");


    fun load() {
        settings = HashMap()

        val file = settingsFile
        // A missing file is created empty and the map stays empty.
        if (!file.exists()) {
            try
            {
                file.createNewFile()
            }
            catch (e: IOException)
            {
                e.printStackTrace();
            }

            return
        }

        //Read text from file
        val text = StringBuilder()

        try {
            val br = BufferedReader(FileReader(file))
            var line: String? = br.readLine()

            while (line != null) {
                text.append(line)
                text.append('\n')
                line = br.readLine()
            }
            br.close()
        }
        catch (e: IOException) {
            e.printStackTrace()
        }

        // Lines are split on any line ending. A line "a,b,c" stores a → b, while "a" or "a,"
        // leaves fewer than two parts, throws on parts[1] and is skipped.
        for (line in text.toString().trim().split("\\r\\n|\\n|\\r".toRegex()).dropLastWhile { it.isEmpty() }) {
            try {
                val parts = line.trim().split(",".toRegex()).dropLastWhile { it.isEmpty() }
                settings[parts[0]] = parts[1] }
            catch (ex: Exception) {
                // malformed lines are skipped
            }
        }
    }

    fun save() {

        try {

            var content = ""

            val outputStream = FileOutputStream(settingsFile);

            settings.keys.forEach { key ->
                if (content.isNotEmpty())
                    content += "\n"

                content += "$key,${settings[key]}"
            }

            outputStream.write(content.toByteArray());
            outputStream.close();
        }
        catch (e: java.io.IOException) { Log.e("Exception", "File write failed: $e") }
    }

    fun findModel(deviceName: String) : String? {
        if (settings.containsKey(deviceName))
            return settings[deviceName]

        return null
    }

    fun putModel(deviceName: String, model: String) {
        settings[deviceName] = model
        save()
    }


}
