package es.zaltaren.sdk.internal

/**
 * How the engine loads a building's model files.
 */
internal enum class ResourceMode {
    NORMAL
}
