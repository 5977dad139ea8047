/*
 * Immutable key made of a building id, a type string and a numeric id. equals and hashCode both
 * use all three fields, so two keys with equal values match as hash map keys or set members; the
 * hash combines the fields with the usual 31 multiplier.
 */
package es.zaltaren.sdk.internal

internal class ModelKey(@JvmField val buildingId: String, @JvmField val type: String, @JvmField val id: Long) {
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is ModelKey) return false
        val modelKey = o
        if (buildingId != modelKey.buildingId) return false
        if (type != modelKey.type) return false
        return id == modelKey.id
    }

    override fun hashCode(): Int {
        var result = buildingId.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + id.hashCode()
        return result
    }

    override fun toString(): String {
        return "ModelAp(buildingId=$buildingId, type=$type, id=$id)"
    }
}
