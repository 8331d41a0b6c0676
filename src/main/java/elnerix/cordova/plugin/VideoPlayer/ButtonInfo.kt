package elnerix.cordova.plugin.VideoPlayer

/**
 * x and y are Doubles. Each of the three resource lists may be null.
 */
data class ButtonInfo (
    val tag: String,
    val x: Double,
    val y: Double,
    val resouces: List<FullscreenResourceInfo>?,
    val selectedResouces: List<FullscreenResourceInfo>?,
    val touchingResouces: List<FullscreenResourceInfo>?,
    val iShow: Boolean
)
