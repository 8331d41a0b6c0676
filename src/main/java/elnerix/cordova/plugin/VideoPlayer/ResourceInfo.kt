/*
 * Pairs a drawable name with a size and builds a DrawableInfo from the named drawable body and a
 * padding worked out from the board height. headerString, boardSizeH and baseH are used only for
 * logging and padding.
 */
package elnerix.cordova.plugin.VideoPlayer

import android.util.Log

import kotlin.jvm.internal.Ref

// equals/hashCode/toString/copy は name と size のみを対象とする
class ResourceInfo(private val headerString: String?,private val boardSizeH: Ref.DoubleRef, private val baseH:Double, val name: String, val size: SizeD){

    /**
     *  ドローアブルの作成
     */
    fun makeDrawableInfo():DrawableInfo?{
        // If the lookup returns null, an error is logged and null is returned, so callers must
        // handle a missing drawable.
        val drawbleBody = Common_Utils.getDrawbleBody(name)
        return if(drawbleBody != null){
            // boardSizeH is read through its Ref when called, so board-height changes after
            // construction are used.
            val padding = TargetController.setFullscreenMakePadding(boardSizeH,baseH,size)
            DrawableInfo(drawbleBody,padding)
        }else{
            Log.e(headerString, "$name が取得できませんでした")
            null
        }
    }

    operator fun component1(): String {
        return name
    }

    operator fun component2(): SizeD {
        return size
    }

    /**
     * The copy shares the same boardSizeH Ref and keeps headerString and baseH.
     */
    fun copy(name: String = this.name, size: SizeD = this.size): ResourceInfo {
        return ResourceInfo(headerString, boardSizeH, baseH, name, size)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ResourceInfo) {
            return false
        }
        if (name != other.name) {
            return false
        }
        if (size != other.size) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // For a name hash of 2 and a size hash of 5 the result is 67; it uses the same fields as
        // equals.
        return name.hashCode() * 31 + size.hashCode()
    }

    override fun toString(): String {
        return "ResourceInfo(name=$name, size=$size)"
    }
}
