/*
 * Orders canvas layers by ascending zPosition; elements that are not CanvasLayer throw
 * ClassCastException.
 */
package elnerix.cordova.plugin.VideoPlayer

class LayerZPositionComparator<T> : Comparator<T> {
    override fun compare(o: T, o1: T) = compareValues((o as CanvasController.CanvasLayer).zPosition, (o1 as CanvasController.CanvasLayer).zPosition)
}
