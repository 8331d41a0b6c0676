/*
 * Mutable cancel marker, false until set, shared through Common_Utils' cancel-flag list.
 */
package elnerix.cordova.plugin.VideoPlayer

class ChangeMovieCancelFlag {
    var isCancel: Boolean = false
}
