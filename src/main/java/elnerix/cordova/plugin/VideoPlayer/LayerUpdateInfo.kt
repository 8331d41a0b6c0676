/*
 * Mutable pairing of a canvas layer with its rewrite type.
 */
package elnerix.cordova.plugin.VideoPlayer

class LayerUpdateInfo(var targetLayer: CanvasController.CanvasLayer, var rewriteType: CanvasController.RewriteType)
