package com.fenranix.app.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.get
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

class FenranixApi(private val client: HttpClient) {

    companion object

    /**
     * Uploads raw bytes. The content type is parsed from [mime], falling back to
     * application/octet-stream when it cannot be parsed.
     */
    suspend fun uploadBlob(
        baseUrl: String,
        bytes: ByteArray,
        ext: String,
        mime: String = "application/octet-stream"
    ): UploadResponseDto {
        val url = normalizeBaseUrl(baseUrl) + "/api/files/upload?ext=$ext"
        // Catching Throwable means any value of mime that fails to parse, including an empty
        // string, uploads as octet-stream instead of failing the call.
        val ctype = try {
            ContentType.parse(mime)
        } catch (e: Throwable) {
            ContentType.Application.OctetStream
        }
        return client.post(url) {
            contentType(ctype)
            // The bytes go out as the request body under the type chosen above, not JSON-encoded
            // like the other calls.
            setBody(bytes)
        }.body()
    }

    /** Saves a file reference. */
    suspend fun saveFileRef(baseUrl: String, req: SaveRefRequest): FileItemDto {
        val url = normalizeBaseUrl(baseUrl) + "/api/files/saveRef"
        return client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()
    }

    /** Creates a folder. */
    suspend fun createFolder(baseUrl: String, req: FolderRequest): FileItemDto {
        val url = normalizeBaseUrl(baseUrl) + "/api/files/folder"
        return client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()
    }

    /** Updates a file or folder. */
    suspend fun updateCloudFile(baseUrl: String, req: FileUpdateRequest): FileItemDto {
        val url = normalizeBaseUrl(baseUrl) + "/api/files/update"
        return client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(req)
        }.body()
    }

    /** Deletes a file or folder by id. */
    suspend fun deleteCloudFile(baseUrl: String, id: String) {
        val url = normalizeBaseUrl(baseUrl) + "/api/files/delete"
        // The response is never read, so this returns Unit and the server sends back no item to
        // use.
        client.post(url) {
            contentType(ContentType.Application.Json)
            setBody(FileDeleteRequest(id))
        }
    }

    /** Fetches storage usage. */
    suspend fun storageUsage(baseUrl: String): StorageUsageDto {
        val url = normalizeBaseUrl(baseUrl) + "/api/files/usage"
        // Unlike the other calls, usage is a GET and sends no body.
        return client.get(url).body()
    }
}
