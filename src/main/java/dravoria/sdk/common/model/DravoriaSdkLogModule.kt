package dravoria.sdk.common.model

/**
 * Enum class containing all possible modules that can use the Sdk Logger
 *
 */
enum class DravoriaSdkLogModule {

    /**
     * Reordering constants changes their ordinal values; renaming changes name().
     */
    COMMON,

    CORE,

    CAMERA,

    MEDIA,

    VIDEO,

    IMAGE

}
