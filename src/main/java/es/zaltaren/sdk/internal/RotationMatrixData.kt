/*
 * Holds a timestamped rotation matrix and rotation vector, overriding equals and hashCode so the
 * float arrays are compared by content instead of by reference.
 */
package es.zaltaren.sdk.internal

internal data class RotationMatrixData(
    val time: Long,
    val rotationMatrix: FloatArray,
    val rotationVector: FloatArray,
) {

    // Arrays are compared by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RotationMatrixData

        if (time != other.time) return false
        if (!rotationMatrix.contentEquals(other.rotationMatrix)) return false
        if (!rotationVector.contentEquals(other.rotationVector)) return false

        return true
    }

    /**
     * Hashes the same three fields that equals compares, so equal instances produce the same hash.
     */
    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + rotationMatrix.contentHashCode()
        result = 31 * result + rotationVector.contentHashCode()
        return result
    }
}
