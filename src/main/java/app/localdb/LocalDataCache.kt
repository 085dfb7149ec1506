package app.localdb

/**
 * In-memory snapshot filled by loadAllLocalData. It does not change when the database is synced
 * later.
 */
class LocalDataCache {
    val provinces = arrayListOf<CodeName>()
    val districts = arrayListOf<Region>()
    val municipalities = arrayListOf<AreaInfo>()
    val wqIdentities = arrayListOf<ProjectInfo>()
    val projects = arrayListOf<MunicipalityInfo>()
    val labs = arrayListOf<Lab>() // Store labs data

    // Find a lab by UUID
    fun findLabByUuid(labUUID: String): Lab? {
        // Returns the first lab with this uuid, or null when none matches.
        return labs.find { it.uuid == labUUID }
    }

    /** Get all districts for a specific province */
    fun districtsForProvince(provinceCode: String): ArrayList<Region> {
        // Codes are compared as strings, so "10" sorts before "2". Each call returns a new list,
        // and changing it leaves the cache untouched.
        return ArrayList(districts.filter { it.provinceCode == provinceCode }.sortedBy { it.code })
    }

    /** Get all municipalities for a specific district */
    fun municipalitiesForDistrict(districtCode: String): ArrayList<AreaInfo> {
        return ArrayList(municipalities.filter { it.districtCode == districtCode }.sortedBy { it.code })
    }

    /** Get all projects for a specific municipality */
    fun projectsForMunicipality(municipalityCode: String): ArrayList<MunicipalityInfo> {
        return ArrayList(projects.filter { it.municipalityCode == municipalityCode}.sortedBy { it.code })
    }

    /** Get all labs for a specific district */
    fun labsForDistrict(districtCode: String): ArrayList<Lab> {
        // Labs are ordered by name, not by code.
        return ArrayList(labs.filter { it.districtCode == districtCode }.sortedBy { it.name })
    }
}
