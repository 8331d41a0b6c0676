/*
 * For each item in a layer except main-canvas ones, calls viewClear then viewSet.
 */
package elnerix.cordova.plugin.VideoPlayer

internal fun rewriteNonMainItems(layer: CanvasController.CanvasLayer) {
    layer.itemList.forEach{
        cii ->
            if (!cii.isMainCanvas) {
                cii.viewClear()
                cii.viewSet()
            }
        }
}
