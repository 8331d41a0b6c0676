/*
 * Holds one button's tag, x/y coordinates, three nullable ResourceInfo lists and the iShow flag.
 */
package elnerix.cordova.plugin.VideoPlayer

data class ButtonInfo (
    val tag: String,
    val x: Double,
    val y: Double,
    val resouces: List<ResourceInfo>?,
    val selectedResouces: List<ResourceInfo>?,
    val touchingResouces: List<ResourceInfo>?,
    val iShow: Boolean
)
