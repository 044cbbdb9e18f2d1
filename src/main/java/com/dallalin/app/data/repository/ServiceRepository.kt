/*
 * Reads, creates, updates and deletes rows of the "services" table through the shared Supabase
 * client, converting between ServiceDTO and the UserService domain model. Create and update first
 * upload any attached bytes to the "services_media" storage bucket, then write the resulting
 * public URL onto the row. Every method wraps its work in runCatching, so network, decoding or
 * empty-result errors come back as a failed Result instead of being thrown.
 */
package com.dallalin.app.data.repository

import android.util.Log
import com.dallalin.app.core.supabase.SupabaseProvider
import com.dallalin.app.data.dto.ServiceDTO
import com.dallalin.app.data.dto.toDTO
import com.dallalin.app.data.dto.toDomain
import com.dallalin.app.domain.model.UserService
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns
import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType

class ServiceRepository {

    /**
     * Read once when the repository is constructed and shared by every method.
     */
    private val client = SupabaseProvider.client
    private val tag = "ServiceRepository"

    /**
     * Obtiene la lista de servicios de un perfil de negocio específico.
     */
    suspend fun getServicesByProfileId(profileId: String): Result<List<UserService>> {
        return runCatching {
            Log.d(tag, "Obteniendo servicios para perfil: $profileId")

            val response = client.from("services")
                .select(Columns.ALL) {
                    filter {
                        // Only rows whose profile_id equals the argument come back; an unknown id
                        // yields an empty list, not a failure.
                        eq("profile_id", profileId)
                    }
                }

            val dtos = response.decodeList<ServiceDTO>()
            dtos.map { it.toDomain() }
        }
    }

    /**
     * Crea un nuevo servicio/producto.
     * Si el usuario adjuntó un archivo, se sube a Storage primero.
     */
    suspend fun createService(
        service: UserService,
        mediaBytes: ByteArray?,
        fileExtension: String
    ): Result<UserService> {
        return runCatching {
            Log.d(tag, "Creando servicio...")
            
            // 1. Subir archivo adjunto a Storage si existe
            var finalMediaUrl: String? = service.mediaUrl
            if (mediaBytes != null) {
                // The name joins profile id and current milliseconds. For example, profile "p1",
                // extension "png" and time 1234 give "service_p1_1234.png". Two uploads for one
                // profile in the same millisecond share a path, and upsert then replaces the first
                // file.
                val path = "service_${service.profileId}_${System.currentTimeMillis()}.$fileExtension"

                val bucket = client.storage.from("services_media")

                // The extension is matched case-insensitively, so "JPG" maps to JPEG. Unlisted
                // extensions such as "webp" are sent as octet-stream.
                val contentType = when (fileExtension.lowercase()) {
                    "jpg", "jpeg" -> ContentType.Image.JPEG
                    "png" -> ContentType.Image.PNG
                    "pdf" -> ContentType.Application.Pdf
                    else -> ContentType.Application.OctetStream
                }

                Log.d(tag, "Subiendo archivo adjunto: $path (${mediaBytes.size} bytes)")
                bucket.upload(path, mediaBytes) {
                    upsert = true
                    this.contentType = contentType
                }
                // The row stores the public URL rather than the storage path. Without attachment
                // bytes, the incoming mediaUrl is kept as given.
                finalMediaUrl = bucket.publicUrl(path)
                Log.d(tag, "Archivo subido exitosamente. URL: $finalMediaUrl")
            }

            // 2. Insertar registro del servicio en Postgres
            val updatedService = service.copy(mediaUrl = finalMediaUrl)

            val response = client.from("services")
                .insert(listOf(updatedService.toDTO())) {
                    // Asking for the inserted row back is what lets the server-assigned id reach
                    // the returned UserService.
                    select()
                }

            // first() throws when nothing is returned, and runCatching turns that into a failed
            // Result.
            val createdServiceDto = response.decodeList<ServiceDTO>().first()
            Log.d(tag, "Servicio insertado exitosamente con ID: ${createdServiceDto.id}")
            createdServiceDto.toDomain()
        }
    }

    /**
     * Actualiza un servicio existente.
     */
    suspend fun updateService(
        service: UserService,
        mediaBytes: ByteArray?,
        fileExtension: String?
    ): Result<UserService> {
        return runCatching {
            Log.d(tag, "Actualizando servicio con ID: ${service.id}...")

            var finalMediaUrl: String? = service.mediaUrl
            // A new file is uploaded only when both bytes and an extension are present. Bytes
            // without an extension leave mediaUrl unchanged.
            if (mediaBytes != null && fileExtension != null) {
                val path = "service_${service.profileId}_${System.currentTimeMillis()}.$fileExtension"
                val bucket = client.storage.from("services_media")

                val contentType = when (fileExtension.lowercase()) {
                    "jpg", "jpeg" -> ContentType.Image.JPEG
                    "png" -> ContentType.Image.PNG
                    "pdf" -> ContentType.Application.Pdf
                    else -> ContentType.Application.OctetStream
                }

                Log.d(tag, "Subiendo nuevo archivo adjunto: $path (${mediaBytes.size} bytes)")
                bucket.upload(path, mediaBytes) {
                    upsert = true
                    this.contentType = contentType
                }
                finalMediaUrl = bucket.publicUrl(path)
                Log.d(tag, "Archivo subido exitosamente. URL: $finalMediaUrl")
            }

            // mediaType becomes "DOCUMENT" only for an exact, lowercase "pdf", even when no bytes
            // were supplied. Every other extension, including "PDF" or null, keeps the existing
            // type.
            val updatedService = service.copy(
                mediaUrl = finalMediaUrl,
                mediaType = if (fileExtension == "pdf") "DOCUMENT" else service.mediaType
            )

            // The whole DTO is sent, so every mapped column is overwritten with the values in
            // service, not just the changed ones.
            val updatePayload = updatedService.toDTO()

            val response = client.from("services")
                .update(updatePayload) {
                    filter {
                        // If no row has this id, the returned list is empty and first() below
                        // makes the Result fail.
                        eq("id", service.id)
                    }
                    select()
                }

            val updatedServiceDto = response.decodeList<ServiceDTO>().first()
            Log.d(tag, "Servicio actualizado exitosamente con ID: ${updatedServiceDto.id}")
            updatedServiceDto.toDomain()
        }
    }

    /**
     * Elimina un servicio permanentemente.
     */
    suspend fun deleteService(serviceId: String): Result<Unit> {
        return runCatching {
            Log.d(tag, "Eliminando servicio con ID: $serviceId")
            // No rows are requested back and no count is checked, so the call succeeds even when
            // nothing matched the id.
            client.from("services")
                .delete {
                    filter {
                        eq("id", serviceId)
                    }
                }
            Log.d(tag, "Servicio eliminado exitosamente.")
            Unit
        }
    }
}
