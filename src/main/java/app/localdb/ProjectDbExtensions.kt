/*
 * Reads and writes project metadata through ProjectDb. The municipality code lives in the info
 * pairs, the project code and surveyor name in the attribute fields, and the WQ type and project
 * name are read straight from project_info rows. Every setter loads the whole list, changes it and
 * saves it back, so each call rewrites the full list.
 */
package app.localdb

import app.project.ProjectDb
import app.project.DocumentField
import app.project.FieldType

/**
 * The first pair with this key wins. Returns "" when the key is absent.
 */
fun ProjectDb.getMunicipalityCode(): String {

    getInfo().forEach { pair->
        if(pair.first == "Municipality Code"){
            return pair.second
        }
    }

    return ""

}

fun ProjectDb.getProjectCode(): String {

    // Searches the attribute fields, not the info pairs getMunicipalityCode reads; the first match
    // wins and "" comes back when none is named "Project Code".
    getAttributes().forEach { field->
        if(field.name=="Project Code"){
            return field.value
        }
    }

    return ""

}

fun ProjectDb.setMunicipalityCode(code: String) {

    replaceField("Municipality Code",code)
}

/**
 * Updates every attribute with this name, not only the first one. If none exists, a TEXT field is
 * appended. The list is saved in both cases.
 */
fun ProjectDb.setField(fieldName: String, value: String) {

    val attr=getAttributes()

    var found=false
    attr.forEach { f->
        if(f.name==fieldName){
            f.value=value
            found=true
        }
    }

    if(!found){
        // A new field gets type TEXT, with "", false and 0 for its other arguments.
        attr.add(DocumentField(fieldName,value, FieldType.TEXT,"",false,0))
    }

    saveAttributes(attr)
}

/**
 * Removes all pairs with this key first, so exactly one remains, added at the end.
 */
fun ProjectDb.replaceField(fieldName: String, value: String) {

    val info=getInfo()
    // With info [(A,1),(Municipality Code,9),(B,2)], replacing with 7 gives
    // [(A,1),(B,2),(Municipality Code,7)].
    info.removeAll { it.first==fieldName }

    info.add(fieldName to value)

    saveInfo(info)
}

fun ProjectDb.setSurveyorName() {
    setField("Surveyor Name",LoginService.getSavedEmail())
}

/**
 * A missing row or an id that fromId does not map falls back to ProjectType.Project.
 */
fun ProjectDb.getWqType(): ProjectType {

    val cur=query("SELECT value FROM project_info WHERE attr='WQ_Type';")
    if(cur.moveToFirst()){
        // The value is stored as text and is parsed as an integer before fromId maps it.
        val id=cur.getString(0).toInt()
        cur.close()
        return ProjectType.fromId(id)?:ProjectType.Project
    }
    cur.close()

    return ProjectType.Project
}

fun ProjectDb.getProjectName(): String {

    val cur=query("SELECT value FROM project_info WHERE attr='ProjectName';")
    if(cur.moveToFirst()){
        val ret: String=cur.getString(0)
        cur.close()
        return ret
    }
    cur.close()

    return ""
}
