/*
 * Selector that returns the z order of a hit-check's canvas layout, for use in sorting.
 */
package elnerix.cordova.plugin.VideoPlayer

object OnTouchCanvasLayoutZ : Function1<ViewController.Companion.TextBoxHitCheck, Comparable<*>> {
    override fun invoke(it: ViewController.Companion.TextBoxHitCheck): Comparable<*> {
        return it.canvasLayout.z
    }
}
