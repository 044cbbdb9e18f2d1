/*
 * Exercises the profile screens end to end: publishing, editing, opening and deleting a service,
 * editing one's own profile and sharing its card, and reviewing another user. A file pick is
 * answered by writing bytes into the cache's shared_images folder and returning a FileProvider
 * content URI for it. The file can be deleted before the app reads it, which drives the failure
 * paths. Stored media is then downloaded from its URL and compared byte for byte with what was
 * picked, and backend rows are read with the acting user's token.
 */
package com.dallalin.app.features.profile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.dallalin.app.testutil.AppRun
import com.dallalin.app.testutil.StandIn
import com.dallalin.app.testutil.TestUser
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI

/** From the "Buscar" tab, finds [name] by [part] of it and opens that profile. */
internal fun openProfileBySearch(run: AppRun, part: String, name: String) {
    run.ui.click("Buscar")
    run.ui.type("Buscar por nombre, usuario o categoría", part)
    run.ui.waitFor(name)
    run.ui.click(name)
    // 'Mensaje' appearing is taken as the sign that the profile has opened.
    run.ui.waitFor("Mensaje")
}

/**
 * Answers the file picker the screen just launched with a file holding [bytes]; returns its
 * content. A [gone] file is deleted once chosen, before the app reads it.
 */
private fun pick(run: AppRun, name: String, bytes: ByteArray, gone: Boolean = false): ByteArray {
    // Parent folders are made first; getUriForFile below throws unless the provider's paths cover
    // this folder.
    val file = File(run.activity.cacheDir, "shared_images/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    val shadow = shadowOf(run.activity)
    // The next activity started for result is taken as the picker the caller just opened; with
    // none started, this is null and the next line throws.
    val request = shadow.nextStartedActivityForResult
    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(run.activity, "com.dallalin.app.fileprovider", file)))
    // Deleting after the result is delivered but before idle leaves the app holding a URI to a
    // file that no longer exists when it reads it.
    if (gone) file.delete()
    run.ui.idle()
    // The bytes are returned so the caller can compare them with what was uploaded.
    return bytes
}

private fun rows(user: TestUser, path: String) = JSONArray(StandIn.call("GET", path, token = user.token))

/**
 * Fetches the stored media from its URL over a plain JVM connection, outside the app.
 */
private fun download(url: String) = URI(url).toURL().readBytes()

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ProfileTest {

    @Test
    fun publishWithinThePlanLimitEditOpenAndDeleteAService() {
        val user = StandIn.user("Carla Servicios")
        val run = AppRun.signIn(user, "Carla Servicios")
        val ui = run.ui
        ui.click("Perfil")
        ui.waitFor("Plan INITIAL")
        ui.click("+ Agregar servicio")
        ui.type("Título del Servicio", "Clases de guitarra")
        ui.type("Descripción del Servicio", "Una hora por semana")
        // A chosen file that is gone when the service is sent fails the publication.
        val services = "/rest/v1/services?profile_id=eq.${user.profileId}"
        ui.click("Adjuntar imagen o PDF")
        pick(run, "borrada.png", byteArrayOf(5), gone = true)
        ui.click("Publicar Servicio")
        ui.waitFor("No se pudo crear el servicio")
        // The failed publication must leave no row.
        assertEquals(0, rows(user, services).length())
        // Tapping the chosen-file label opens the picker again for a file that exists.
        ui.click("Archivo seleccionado")
        val image = pick(run, "foto.png", byteArrayOf(1, 2, 3, 4))
        ui.click("Publicar Servicio")
        ui.waitFor("Servicio publicado en Bizz")
        val created = rows(user, services).getJSONObject(0)
        // The uploaded media must equal the picked bytes.
        assertArrayEquals(image, download(created.getString("media_url")))
        ui.waitUntil("the sheet to close") { !ui.has("Publicar Servicio") }

        // INITIAL allows one service: the second is refused before anything is sent.
        ui.click("+ Agregar servicio")
        // The plan limit message shows, and the row count stays at 1.
        ui.waitFor("Tu plan permite 1 servicio(s)")
        assertEquals(1, rows(user, services).length())

        // The image opens in the viewer.
        ui.click("Clases de guitarra")
        ui.waitFor("Cerrar")
        ui.click("Cerrar")
        ui.waitUntil("the viewer to close") { !ui.has("Cerrar") }

        // Edit: new title, the image replaced by a PDF, which then opens in a PDF viewer.
        ui.click("Editar servicio")
        ui.type("Título del Servicio", "Clases de piano")
        ui.click("Adjuntar imagen o PDF")
        pick(run, "perdido.pdf", "%PDF-1.4".toByteArray(), gone = true)
        ui.click("Guardar cambios")
        // The missing file's error text is shown, and the backend title is unchanged.
        ui.waitFor("No such file or directory")
        assertEquals("Clases de guitarra", rows(user, services).getJSONObject(0).getString("title"))
        ui.click("Archivo seleccionado")
        val pdf = pick(run, "temario.pdf", "%PDF-1.4".toByteArray())
        ui.click("Guardar cambios")
        ui.waitFor("Servicio actualizado")
        val edited = rows(user, services).getJSONObject(0)
        // Attaching the PDF sets media_type to DOCUMENT along with the new title.
        assertEquals("Clases de piano" to "DOCUMENT", edited.getString("title") to edited.getString("media_type"))
        assertArrayEquals(pdf, download(edited.getString("media_url")))
        ui.waitFor("Documento de soporte (PDF)")
        ui.click("Documento de soporte (PDF)")
        // Opening the document must start ACTION_VIEW on the stored URL with type application/pdf.
        val view = shadowOf(run.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        assertEquals(Uri.parse(edited.getString("media_url")), view.data)

        ui.click("Eliminar servicio")
        ui.waitFor("Servicio eliminado")
        // Deleting the service removes its row.
        assertEquals(0, rows(user, services).length())
    }

    @Test
    fun editMyProfileWithANewAvatarThenShareTheCard() {
        val user = StandIn.user("Dario Avatar")
        val run = AppRun.signIn(user, "Dario Avatar")
        val ui = run.ui
        ui.click("Perfil")
        ui.waitFor("Editar Perfil")
        ui.click("Editar Perfil")
        // A photo that is gone when the profile is saved is left out; the rest is saved.
        ui.click("Cambiar Foto")
        // The deleted photo is skipped: the headline saves, while avatar_url stays null.
        pick(run, "perdida.jpg", byteArrayOf(1), gone = true)
        ui.type("Titular", "Luthier")
        ui.click("Guardar cambios")
        ui.waitFor("Cambios guardados")
        ui.waitUntil("the headline saved") { rows(user, "/rest/v1/profiles?user_id=eq.${user.id}").getJSONObject(0).optString("headline") == "Luthier" }
        assertTrue(rows(user, "/rest/v1/profiles?user_id=eq.${user.id}").getJSONObject(0).isNull("avatar_url"))
        ui.waitUntil("the sheet to close") { !ui.has("Cambiar Foto") }
        ui.click("Editar Perfil")
        ui.click("Cambiar Foto")
        val avatar = pick(run, "avatar.jpg", byteArrayOf(9, 8, 7))
        ui.type("Titular", "Luthier en Lima")
        ui.click("Guardar cambios")
        ui.waitFor("Cambios guardados")
        ui.waitFor("Luthier en Lima")
        ui.waitFor("Foto de perfil")
        val url = rows(user, "/rest/v1/profiles?user_id=eq.${user.id}").getJSONObject(0).getString("avatar_url")
        assertArrayEquals(avatar, download(url))

        ui.click("Compartir")
        var chooser: Intent? = null
        // Polls the started activities until one is a chooser; any other started activity is
        // consumed and dropped.
        ui.waitUntil("the share chooser") { chooser = shadowOf(run.activity).nextStartedActivity; chooser?.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the send intent, whose stream is the card image served under the app's
        // FileProvider authority.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val card = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.dallalin.app.fileprovider", card.authority)
        // The card file is named after the user with spaces replaced by underscores: 'Dario
        // Avatar' becomes radar_profile_Dario_Avatar.jpg.
        assertTrue(File(run.activity.cacheDir, "shared_images/radar_profile_Dario_Avatar.jpg").length() > 0)

        // My profile leads to plans and settings.
        ui.click("Planes")
        ui.waitFor("Planes Disponibles")
        // A back press closes the plans screen and returns to the profile.
        run.activity.onBackPressedDispatcher.onBackPressed()
        ui.waitUntil("plans to close") { !ui.has("Planes Disponibles") }
        ui.click("Ajustes")
        ui.waitFor("Modo Incógnito")
    }

    @Test
    fun reviewAnotherUserAndOpenTheirConnectionsAndAChat() {
        // The reviewed user only has to exist; only the reviewer signs in.
        StandIn.user("Elena Resenas")
        val reviewer = StandIn.user("Fabio Lector")
        val run = AppRun.signIn(reviewer, "Fabio Lector")
        val ui = run.ui
        openProfileBySearch(run, "Elena Res", "Elena Resenas")
        // A fresh profile shows a 0.0 rating with no reviews.
        ui.waitFor("★ 0.0 (0 reseñas)")
        ui.click("3 estrellas")
        ui.type("Comentario", "Puntual")
        ui.click("Enviar reseña")
        ui.waitFor("Tu reseña")
        // One 3-star review makes the average 3.0 over 1 review.
        ui.waitFor("★ 3.0 (1 reseñas)")

        // The connection count opens the connections list, which is empty.
        ui.click("0 conexiones")
        ui.waitFor("Este usuario aún no tiene conexiones.")
        run.activity.onBackPressedDispatcher.onBackPressed()
        ui.click("Mensaje")
        // 'Mensaje' must create a conversation; the or= filter counts those with the reviewer on
        // either side.
        ui.waitUntil("a conversation with her") { rows(reviewer, "/rest/v1/conversations?or=(user1.eq.${reviewer.id},user2.eq.${reviewer.id})").length() == 1 }
    }
}
