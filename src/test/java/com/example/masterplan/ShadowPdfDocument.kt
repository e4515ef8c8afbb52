// Stand-in for the phone's PDF renderer (android.graphics.pdf.PdfDocument), whose native part
// Robolectric lacks: each page is drawn on a white bitmap, and writeTo writes a plain PDF with one
// page per bitmap, the page as an RGB image. Registered in robolectric.properties.
package com.example.masterplan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.zip.DeflaterOutputStream

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * Holds one bitmap per started page, in start order. writeTo emits the pages in this same
     * order.
     */
    private val pages = mutableListOf<Bitmap>()

    @Implementation
    protected fun startPage(pageInfo: PdfDocument.PageInfo): PdfDocument.Page {
        // The bitmap is exactly pageWidth by pageHeight pixels, and these become the page's
        // MediaBox size in writeTo.
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        pages += bitmap
        // Filling with white first means areas the caller never draws come out white rather than
        // transparent.
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        // Page has no public constructor, so it is built by reflection around this canvas.
        // Whatever the caller draws on page.canvas lands directly in the stored bitmap.
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter(Canvas::class.java, canvas),
            ClassParameter(PdfDocument.PageInfo::class.java, pageInfo)
        )
    }

    /**
     * Nothing needs doing, because the bitmap is already in pages and drawing has already reached
     * it.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = Unit

    @Implementation
    protected fun writeTo(out: OutputStream) {
        // Objects are numbered from 1 by list position. Object 1 is the catalog and object 2 the
        // page tree. Page i gets object 3+3i for the page, 4+3i for its content and 5+3i for its
        // image, so two pages give Kids[3 0 R 6 0 R] with images 5 and 8.
        val objects = mutableListOf("<</Type/Catalog/Pages 2 0 R>>".toByteArray())
        objects += "<</Type/Pages/Kids[${pages.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}]/Count ${pages.size}>>".toByteArray()
        for ((i, page) in pages.withIndex()) {
            val (w, h) = page.width to page.height
            // getPixels with stride w copies the whole bitmap row by row from the top, one ARGB
            // int per pixel.
            val pixels = IntArray(w * h).also { page.getPixels(it, 0, w, 0, 0, w, h) }
            val rgb = ByteArrayOutputStream()
            // OutputStream.write(int) keeps only the low 8 bits, so the shifts write red, green
            // and blue and drop alpha. The deflated bytes match the /Filter/FlateDecode declared
            // on the image.
            DeflaterOutputStream(rgb).use { z -> pixels.forEach { z.write(it shr 16); z.write(it shr 8); z.write(it) } }
            // The cm matrix scales the unit-square image to w by h, so Im0 fills the whole
            // MediaBox.
            val content = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            objects += "<</Type/Page/Parent 2 0 R/MediaBox[0 0 $w $h]/Resources<</XObject<</Im0 ${5 + 3 * i} 0 R>>>>/Contents ${4 + 3 * i} 0 R>>".toByteArray()
            // /Length counts only the content bytes, not the stream and endstream keywords around
            // them.
            objects += "<</Length ${content.size}>>\nstream\n".toByteArray() + content + "\nendstream".toByteArray()
            objects += ("<</Type/XObject/Subtype/Image/Width $w/Height $h/ColorSpace/DeviceRGB/BitsPerComponent 8" +
                "/Filter/FlateDecode/Length ${rgb.size()}>>\nstream\n").toByteArray() + rgb.toByteArray() + "\nendstream".toByteArray()
        }
        val pdf = ByteArrayOutputStream().apply { write("%PDF-1.4\n".toByteArray()) }
        // Each offset is the buffer size just before that object's header is written, which is the
        // byte position the xref table needs for object i+1.
        val offsets = objects.mapIndexed { i, body ->
            pdf.size().also { pdf.write("${i + 1} 0 obj\n".toByteArray() + body + "\nendobj\n".toByteArray()) }
        }
        val xref = pdf.size()
        // The table has one entry per object plus the required free entry 0. Each entry is 20
        // bytes: a 10-digit offset, a 5-digit generation, the n flag and a space-newline ending.
        // startxref then points back to the table's start.
        pdf.write(("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n" + offsets.joinToString("") { "%010d 00000 n \n".format(it) } +
            "trailer\n<</Size ${objects.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n").toByteArray())
        // The whole file is built in memory first and then copied to out, and out is left open for
        // the caller.
        pdf.writeTo(out)
    }
}
