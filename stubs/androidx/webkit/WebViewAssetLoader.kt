// Stand-in for androidx.webkit.WebViewAssetLoader (AndroidX webkit), as Cordova 10.1.1's
// SystemWebViewClient uses it: requests for http(s)://<domain>/<prefix>... are handed to the
// path handler registered for that prefix, with the path after the prefix.
package androidx.webkit

import android.net.Uri
import android.webkit.WebResourceResponse

class WebViewAssetLoader private constructor(private val matchers: List<PathMatcher>) {

    fun interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    private class PathMatcher(val httpAllowed: Boolean, val domain: String, val prefix: String, val handler: PathHandler) {
        fun match(uri: Uri): Boolean {
            if (uri.scheme == "http" && !httpAllowed) return false
            if (uri.scheme != "http" && uri.scheme != "https") return false
            if (uri.authority != domain) return false
            return uri.path?.startsWith(prefix) == true
        }
    }

    class Builder {
        private var domain = "appassets.androidplatform.net"
        private var httpAllowed = false
        private val handlers = mutableListOf<Pair<String, PathHandler>>()

        fun setDomain(domain: String): Builder {
            this.domain = domain
            return this
        }

        fun setHttpAllowed(httpAllowed: Boolean): Builder {
            this.httpAllowed = httpAllowed
            return this
        }

        /**
         * A path that does not start and end with a slash is taken as given in this stub, unlike
         * AndroidX, whose build() throws IllegalArgumentException for such a path.
         */
        fun addPathHandler(path: String, handler: PathHandler): Builder {
            handlers.add(Pair(path, handler))
            return this
        }

        fun build(): WebViewAssetLoader {
            return WebViewAssetLoader(handlers.map { PathMatcher(httpAllowed, domain, it.first, it.second) })
        }
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        for (matcher in matchers) {
            if (!matcher.match(url)) continue
            val response = matcher.handler.handle(url.path!!.substring(matcher.prefix.length))
            if (response != null) return response
        }
        return null
    }
}
