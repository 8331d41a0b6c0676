/*
 * Declares a sealed class with no members; its subclasses must share its package and module.
 */
package elnerix.cordova.plugin.FileService

sealed class OperationQueueActor
