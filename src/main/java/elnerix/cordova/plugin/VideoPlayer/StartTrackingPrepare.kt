/*
 * Builds a TrackingController by reflection from the target controller's view, canvas and player
 * plus the given rectangles, options and callback. It then runs its prepare step, and on success
 * stores it on the controller and the video player.
 */
package elnerix.cordova.plugin.VideoPlayer

fun startTrackingPrepare(
    controller: TargetController,
    rectList: List<Map<String, Any>>,
    options: Map<String, Any>,
    apiCallbackInterface: ApiCallbackInterface
) {
    // TrackingController はクラス名からリフレクションで生成する
    val trackingClass =
        Class.forName("elnerix.cordova.plugin.VideoPlayer.TrackingController")
    // Parameter types must match the declared constructor exactly, or the lookup throws.
    val trackingController = trackingClass.getDeclaredConstructor(
        ViewController::class.java,
        CanvasController::class.java,
        VideoPlayer::class.java,
        List::class.java,
        Map::class.java,
        ApiCallbackInterface::class.java
    ).newInstance(
        controller.m_viewController,
        controller.m_canvasController,
        controller.m_videoPlayer,
        rectList,
        options,
        apiCallbackInterface
    ) as Any

    val rets = trackingController.javaClass.getMethod("prepare").invoke(trackingController) as Boolean
    // A false result from prepare leaves the controller and player unchanged and discards the new
    // instance.
    if (!rets) {
        return
    }

    controller.m_trackingController = trackingController
    controller.m_videoPlayer.setTrackingController(trackingController)
}
