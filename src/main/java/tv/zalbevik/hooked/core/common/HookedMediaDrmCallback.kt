/*
 * Fetches DRM provisioning and licenses over HTTP POST for ExoPlayer. A provisioning request goes
 * to the DRM's default URL, with its data appended as a query parameter and an empty body. A key
 * request posts JSON with the base64 challenge and the video id, then decodes the license from the
 * JSON reply. Both requests go through post, which creates a fresh data source for each call.
 */
package tv.zalbevik.hooked.core.common

import android.util.Base64
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.upstream.DataSourceInputStream
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Util
import com.google.gson.Gson
import tv.zalbevik.hooked.BuildConfig
import tv.zalbevik.hooked.core.network.DrmParams
import tv.zalbevik.hooked.core.network.DrmResponse
import java.util.UUID

/**
 * Asks the backend for Widevine licenses: the challenge goes, base64 encoded, with the video id
 * and the user's session token; the license comes back base64 encoded. An empty or null license
 * URL means the backend's own route.
 */
class HookedMediaDrmCallback(
    private val licenseUrl: String?,
    private val dataSourceFactory: HttpDataSource.Factory,
    private val videoId: String,
    private val sessionToken: String?
) : MediaDrmCallback {

    override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
        // The request data is decoded as UTF-8 and appended after "&signedRequest=", with no body.
        val url = request.defaultUrl + "&signedRequest=" + Util.fromUtf8Bytes(request.data)
        return post(url, ByteArray(0), emptyMap())
    }

    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
        // Both null and "" fall back to BACKEND_URL plus "/api/app/v4/drm/license".
        val url = licenseUrl.takeUnless { it.isNullOrEmpty() } ?: BuildConfig.BACKEND_URL + "/api/app/v4/drm/license"
        // NO_WRAP keeps the base64 challenge on one line inside the JSON string.
        val body = Gson().toJson(DrmParams(Base64.encodeToString(request.data, Base64.NO_WRAP), videoId))
        val headers = mutableMapOf("Content-Type" to "application/json")
        // The session token header is added only when a token is present.
        sessionToken?.let { headers["X-Parse-Session-Token"] = it }
        val response = Gson().fromJson(Util.fromUtf8Bytes(post(url, Util.getUtf8Bytes(body), headers)), DrmResponse::class.java)
        // DEFAULT decoding accepts a license that contains line breaks.
        return Base64.decode(response.license, Base64.DEFAULT)
    }

    private fun post(url: String, body: ByteArray, headers: Map<String, String>): ByteArray {
        val dataSource = dataSourceFactory.createDataSource()
        // Headers must be set on the data source before it is opened by the stream below.
        headers.forEach { (name, value) -> dataSource.setRequestProperty(name, value) }
        val dataSpec = DataSpec.Builder().setUri(url).setHttpMethod(DataSpec.HTTP_METHOD_POST).setHttpBody(body).build()
        // The whole response is read into memory, and use closes the stream even when reading
        // fails.
        return DataSourceInputStream(dataSource, dataSpec).use { Util.toByteArray(it) }
    }
}
