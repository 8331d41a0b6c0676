/*
 * Contract for a signature: code, type name, token refresh reporting success, copying and
 * conformity checks.
 */
package elnerix.cordova.plugin.FileService

interface SignatureInfo
{
    val signatureCode:String
    val typeName:String
    val isRefreshTokenTry:Boolean
    fun refreshToken():Boolean
    fun duplicate():SignatureInfo
    fun checkConform(checkItem:SignatureInfo):Boolean
}
