@file:JvmName("Utils")

package jp.gr.java_conf.hdak.iconify.util

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.widget.EditText
import androidx.core.graphics.drawable.toBitmap as drawToBitmap

/** The field's text as an Int, or [default] when it is empty or not a number. */
fun EditText.toIntOrDefault(default: Int = 0): Int = text.toString().toIntOrNull() ?: default

/** The field's text as an Int; throws NumberFormatException when it is not one. */
fun EditText.intValue(): Int = text.toString().toInt()

/** The field's text as a Double; throws NumberFormatException when it is not one. */
fun EditText.doubleValue(): Double = text.toString().toDouble()

/** A size × size copy. */
fun Bitmap.scale(size: Int): Bitmap = Bitmap.createScaledBitmap(this, size, size, true)

/** The drawable drawn into a size × size ARGB_8888 bitmap. */
fun Drawable.toBitmap(size: Int): Bitmap = drawToBitmap(size, size, Bitmap.Config.ARGB_8888)

/**
 * An adaptive-icon layer drawn at [width], with the extra [inset] fraction cut away on each side,
 * so the bitmap holds the part that the icon mask covers.
 */
fun Drawable.toBitmap(width: Int, inset: Float): Bitmap {
    val margin = (width * inset).toInt()
    val bitmap = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888)
    val oldBounds = copyBounds()
    setBounds(-margin, -margin, width + margin, width + margin)
    draw(Canvas(bitmap))
    bounds = oldBounds
    return bitmap
}

/** The bitmap clipped to [mask], the mask scaled to the bitmap. */
fun Bitmap.applyMask(mask: Path): Bitmap {
    val maskBounds = RectF()
    mask.computeBounds(maskBounds, true)
    val matrix = Matrix()
    matrix.setRectToRect(maskBounds, RectF(0f, 0f, width.toFloat(), height.toFloat()),
        Matrix.ScaleToFit.FILL)
    val path = Path(mask)
    path.transform(matrix)
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    canvas.clipPath(path)
    canvas.drawBitmap(this, 0f, 0f, null)
    return result
}

/** The image at the intent's data URI, read through the content resolver, size × size. */
fun getBitmap(context: Context, intent: Intent, size: Int): Bitmap =
    context.contentResolver.openInputStream(intent.data!!).use { BitmapFactory.decodeStream(it) }
        .scale(size)

/** The label with its lock mark while locked, without it once unlocked. */
fun addMarkIf(text: String, unlocked: Boolean): String =
    if (unlocked) text.replace("\uD83D\uDD12", "") else text

/** True when every pixel equals [color]. */
fun Bitmap.isMonochromatic(color: Int): Boolean {
    val pixels = IntArray(width * height)
    getPixels(pixels, 0, width, 0, 0, width, height)
    return pixels.all { it == color }
}
