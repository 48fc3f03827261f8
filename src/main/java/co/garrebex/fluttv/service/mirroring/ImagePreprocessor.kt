/*
 * Turns the first plane of a captured Image into a bitmap in one of two ways. preprocessImage
 * decodes the plane's bytes through a stream that reads straight from its ByteBuffer. saveImage
 * copies the raw pixels into a bitmap and writes a JPEG to disk. Reading moves the buffer's
 * position forward, so a plane buffer can be read only once per image. saveImage closes the image
 * it was given and returns the path of the file it wrote.
 */
package co.garrebex.fluttv.service.mirroring

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.Image
import android.media.Image.Plane
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

class ImagePreprocessor {
  private var rgbFrameBitmap: Bitmap? = null

  init {
    rgbFrameBitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888)
  }

  fun preprocessImage(image: Image?): Bitmap? {
    if (image == null) return null
    val plane: Plane = image.planes[0]
    val buffer: ByteBuffer = plane.buffer
    // The decoded bitmap replaces the one made in init. decodeStream returns null when the bytes
    // are in no format it can decode, and that null is then stored and returned.
    rgbFrameBitmap = BitmapFactory.decodeStream(ByteBufferBackedInputStream(buffer))
    return rgbFrameBitmap
  }

  private class ByteBufferBackedInputStream(internal var buf: ByteBuffer) :
    InputStream() {
    /**
     * Masking with 0xFF turns a byte above 127 into 128..255 instead of a negative number, so -1
     * is left to mean end of stream.
     */
    override fun read(): Int {
      return if (!buf.hasRemaining()) {
        -1
      } else buf.get().toInt() and 0xFF
    }

    override fun read(bytes: ByteArray, off: Int, len: Int): Int {
      var len = len
      if (!buf.hasRemaining()) {
        return -1
      }
      len = Math.min(len, buf.remaining())
      buf[bytes, off, len]
      return len
    }
  }

  companion object {
    fun saveImage(image: Image, outDir: String, width: Int, height: Int): String {
      val plane = image.planes[0]
      val buffer = plane.buffer

      val fileName = "${System.currentTimeMillis()}.jpg"
      val path = "$outDir/$fileName"

      if (!File(path).parentFile.exists() && !File(path).parentFile.mkdirs()) {
        throw IOException("can't create file: ${File(path).parentFile.path}")
      }

      if (File(path).exists()) {
        File(path).delete()
      }

      if (!File(path).createNewFile()) {
        throw IOException("can't create file: $path")
      }

      val pixelStride: Int = image.planes[0].pixelStride
      // Rows may be wider than width. For example, rowStride 1984, pixelStride 4 and width 480
      // give padding 64, so the bitmap is 496 wide; the JPEG is cropped back to width.
      val rowPadding: Int = image.planes[0].rowStride - pixelStride * width
      val bitmap = Bitmap.createBitmap(
        width + rowPadding / pixelStride, height,
        Bitmap.Config.ARGB_8888
      )
      bitmap.copyPixelsFromBuffer(buffer)
      if (bitmap != null) {
        val fos = FileOutputStream(path)
        // Crops the padded bitmap to width by height and compresses it at quality 20. use closes
        // the stream even if compress throws.
        fos.use { Bitmap.createBitmap(bitmap, 0, 0, width, height).compress(Bitmap.CompressFormat.JPEG, 20, it) }
        bitmap.recycle()
      }
      image.close()

      return path
    }
  }
}
