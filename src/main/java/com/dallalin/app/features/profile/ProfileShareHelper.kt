/*
 * Renders a 720x1080 profile card into an in-memory bitmap by painting layers top to bottom:
 * gradient background, faint radar rings, circular avatar or initial letter, name, handle,
 * headline, divider, brand and call-to-action. It then writes the card as a JPEG under the cache's
 * shared_images folder and opens the system share chooser with a FileProvider content URI for that
 * file. Everything happens in one suspend call on Dispatchers.IO. Only avatar loading failures are
 * caught; file and URI errors propagate to the caller.
 */
package com.dallalin.app.features.profile

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.graphics.createBitmap
import androidx.core.graphics.toColorInt
import coil.Coil
import coil.request.ImageRequest
import com.dallalin.app.domain.model.UserProfile
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProfileShareHelper {
    private const val TAG = "ProfileShareHelper"

    suspend fun shareProfileCard(
        context: Context,
        profile: UserProfile
    ) = withContext(Dispatchers.IO) {

        Log.d(TAG, "Iniciando generación de tarjeta para ${profile.displayName}")

        // Configurar tamaño de la tarjeta (720x1080)
        val width = 720
        val height = 1080
        val config = Bitmap.Config.ARGB_8888
        // ARGB_8888 uses 4 bytes per pixel, so 720*1080*4 = 3,110,400 bytes (about 3 MB) are held
        // until the recycle after compression.
        val bitmap = createBitmap(width, height, config)
        val canvas = Canvas(bitmap)

        // 1. Dibujar fondo degradado de marca DallaLin
        val backgroundPaint = Paint().apply {
            // The gradient runs vertically from y=0 to y=1080, so colour changes only with height;
            // CLAMP covers any pixel outside that range.
            shader = LinearGradient(
                0f, 0f, 0f, height.toFloat(),
                "#0F1729".toColorInt(),
                "#1E2945".toColorInt(),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)

        // 2. Dibujar Radar sutil de fondo
        val radarPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = "#5AB4E8".toColorInt()
            // Alpha must be set after color, because setting the color also replaces the alpha;
            // 20/255 is about 8% opacity.
            alpha = 20
            strokeWidth = 2f
        }
        val centerX = width / 2f
        // The rings and the avatar share this centre. The 380 ring reaches from x=-20 to 740 and
        // up to y=-60, so it is clipped at the card edges.
        val centerY = 320f
        canvas.drawCircle(centerX, centerY, 150f, radarPaint)
        canvas.drawCircle(centerX, centerY, 260f, radarPaint)
        canvas.drawCircle(centerX, centerY, 380f, radarPaint)

        // 3. Cargar foto de perfil usando Coil
        var avatarBitmap: Bitmap? = null
        // A null or blank URL skips Coil entirely and leads straight to the initial-letter
        // fallback.
        if (!profile.avatarUrl.isNullOrBlank()) {
            try {

                val loader = Coil.imageLoader(context)
                val request = ImageRequest.Builder(context)
                    .data(profile.avatarUrl)
                    .allowHardware(false)
                    .build()
                val result = loader.execute(request)
                val drawable = result.drawable
                // Any result that is not a BitmapDrawable, including a failed load with no
                // drawable, leaves avatarBitmap null, and the initial is drawn instead.
                if (drawable is BitmapDrawable) {
                    avatarBitmap = drawable.bitmap
                }
            } catch (e: CancellationException) {
                // The caller was cancelled (it left the screen): no card and no share chooser.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Error cargando avatar desde URL: ${e.message}", e)
            }
        }

        // Si se cargó la foto, se recorta circularmente. De lo contrario, se dibuja una inicial con color.
        val avatarRadius = 100f
        if (avatarBitmap != null) {
            // Recortar avatar a círculo
            val outputBitmap = createBitmap(avatarRadius.toInt() * 2, avatarRadius.toInt() * 2, config)
            val canvasAvatar = Canvas(outputBitmap)
            val paintAvatar = Paint().apply { isAntiAlias = true }
            canvasAvatar.drawARGB(0, 0, 0, 0)
            canvasAvatar.drawCircle(avatarRadius, avatarRadius, avatarRadius, paintAvatar)
            // The order matters here. The opaque circle is drawn first, and SRC_IN then keeps
            // photo pixels only where that circle has alpha, leaving the corners transparent.
            paintAvatar.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            // The whole source image is scaled into 200x200 whatever its aspect ratio.
            val sourceRect = android.graphics.Rect(0, 0, avatarBitmap.width, avatarBitmap.height)
            val destRect = android.graphics.Rect(0, 0, avatarRadius.toInt() * 2, avatarRadius.toInt() * 2)
            canvasAvatar.drawBitmap(avatarBitmap, sourceRect, destRect, paintAvatar)

            val mainPaint = Paint().apply { isAntiAlias = true }
            // With centre (360, 320) and radius 100, the top-left corner lands at (260, 220).
            canvas.drawBitmap(outputBitmap, centerX - avatarRadius, centerY - avatarRadius, mainPaint)
            // The scratch bitmap can be recycled because its pixels are already copied onto the
            // card.
            outputBitmap.recycle()
        } else {
            // Dibujar avatar fallback con inicial
            val fallbackPaint = Paint().apply {
                isAntiAlias = true
                style = Paint.Style.FILL
                color = "#5AB4E8".toColorInt()
            }
            canvas.drawCircle(centerX, centerY, avatarRadius, fallbackPaint)

            // Dibujar letra inicial
            val textPaint = Paint().apply {
                isAntiAlias = true
                color = android.graphics.Color.WHITE
                textSize = 80f
                textAlign = Paint.Align.CENTER
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            // An empty displayName yields an empty string here, so the circle is drawn without a
            // letter.
            val initial = profile.displayName.take(1).uppercase()
            val textBounds = android.graphics.Rect()
            textPaint.getTextBounds(initial, 0, initial.length, textBounds)
            // Shifting the baseline down by half the glyph height centres the letter vertically.
            // For example, bounds 58 px tall give a baseline at 320 + 29 = 349.
            val textY = centerY + (textBounds.height() / 2f)
            canvas.drawText(initial, centerX, textY, textPaint)
        }

        // Borde blanco sutil del avatar
        val avatarBorderPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            color = android.graphics.Color.WHITE
            strokeWidth = 6f
        }
        // The 6 px stroke straddles radius 103, so the ring covers 100 to 106 and sits just
        // outside the avatar edge.
        canvas.drawCircle(centerX, centerY, avatarRadius + 3, avatarBorderPaint)

        // 4. Dibujar Nombre debajo del avatar
        val namePaint = Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.WHITE
            textSize = 42f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // Unlike the headline, the name is not shortened, so a long name can run past the 720 px
        // width.
        canvas.drawText(profile.displayName, centerX, 530f, namePaint)

        // 5. Dibujar Handle / @username
        val handleText = if (!profile.handle.isNullOrBlank()) "@${profile.handle}" else ""
        if (handleText.isNotEmpty()) {
            val handlePaint = Paint().apply {
                isAntiAlias = true
                color = "#90C9F5".toColorInt()
                textSize = 30f
                textAlign = Paint.Align.CENTER
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            }
            canvas.drawText(handleText, centerX, 580f, handlePaint)
        }

        // 6. Dibujar Categoria / Headline (con recorte automático si es muy largo)
        val headline = profile.headline ?: profile.category ?: "Profesional"
        val headlinePaint = Paint().apply {
            isAntiAlias = true
            color = "#B8C1D9".toColorInt()
            textSize = 34f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }

        // Truncar headline si excede 35 caracteres
        val maxLen = 35
        // A 40-character headline becomes its first 35 characters plus "...", which is 38
        // characters. Exactly 35 characters is kept as is.
        val displayHeadline = if (headline.length > maxLen) {
            headline.take(maxLen) + "..."
        } else {
            headline
        }
        canvas.drawText(displayHeadline, centerX, 660f, headlinePaint)

        // 7. Dibujar divisor / separador estético
        val linePaint = Paint().apply {
            color = android.graphics.Color.WHITE
            alpha = 30
            strokeWidth = 2f
        }
        // The divider spans x=200 to 520, centred on the 720 px card; its alpha 30 is set after
        // color for the same reason as the rings.
        canvas.drawLine(200f, 740f, width - 200f, 740f, linePaint)

        // 8. Dibujar "DallaLin" en grande al final
        val brandPaint = Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.WHITE
            textSize = 36f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        canvas.drawText("DallaLin", centerX, 860f, brandPaint)

        // 9. Dibujar llamado a la acción (CTA) en la parte inferior
        val ctaPaint = Paint().apply {
            isAntiAlias = true
            color = "#B8C1D9".toColorInt()
            textSize = 24f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        canvas.drawText("¡Encuéntrame en el radar de profesionales!", centerX, 920f, ctaPaint)

        // 10. Guardar en directorio de caché de la app
        val imagesFolder = File(context.cacheDir, "shared_images")
        // The return value is ignored; mkdirs returns false when the folder already exists, which
        // is the normal case after the first share.
        imagesFolder.mkdirs()

        // Limpiar archivos antiguos
        imagesFolder.listFiles()?.forEach { file ->
            if (file.name.startsWith("radar_profile_")) {
                // Every earlier card is removed whatever profile it belonged to, so at most one
                // radar_profile_ file stays in the folder.
                file.delete()
            }
        }

        // Each character outside ASCII letters and digits becomes an underscore, so "José Pérez"
        // turns into "Jos__P_rez". Different names can therefore map to the same file.
        val shareFileName = "radar_profile_${profile.displayName.replace("[^a-zA-Z0-9]".toRegex(), "_")}.jpg"
        val imageFile = File(imagesFolder, shareFileName)

        val fos = FileOutputStream(imageFile)
        // JPEG drops alpha, which is harmless here because the gradient background is fully
        // opaque.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
        fos.close()
        bitmap.recycle()

        // 11. Generar URI segura utilizando FileProvider de AndroidX
        val authority = "${context.packageName}.fileprovider"
        // getUriForFile needs a provider declared with this exact authority whose paths include
        // the cache shared_images folder; otherwise it throws.
        val contentUri = FileProvider.getUriForFile(context, authority, imageFile)

        // 12. Lanzar Intent de compartir
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, contentUri)
            // The text falls back to an empty string rather than "Profesional", so with no
            // headline or category it ends in "Name - ".
            putExtra(Intent.EXTRA_TEXT, "Conéctate conmigo en DallaLin: ${profile.displayName} - ${profile.headline ?: profile.category ?: ""}")
            // Without this grant, the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val chooser = Intent.createChooser(shareIntent, "Compartir perfil con:").apply {
            // NEW_TASK is required because the context passed in may not be an Activity, and
            // starting an activity from a non-Activity context needs it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        context.startActivity(chooser)
    }
}
