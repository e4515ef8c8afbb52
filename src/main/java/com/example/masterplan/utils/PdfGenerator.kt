/*
 * Renders a saved estimate as a one-page PDF table and writes it to the app cache directory.
 * generatePdf first filters and groups the items, then measures every row's wrapped name with
 * StaticLayout so it can size one tall page. It then draws the logo, title, date, address, column
 * header, section blocks and grand total from top to bottom, moving a single running y coordinate
 * down the page. Row heights measured in the first pass are reused when drawing, so both passes
 * must wrap names with the same width and paint settings. The page is finished before the document
 * is written, and the document is closed whether or not the write succeeds.
 */
package com.example.masterplan.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.example.masterplan.R
import com.example.masterplan.model.SavedEstimate
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds only a Context, used to load the default logo resource and to find the cache directory.
 */
class PdfGenerator(private val context: Context) {

    /**
     * Returns the written file; a failed write throws instead.
     */
    fun generatePdf(
        estimate: SavedEstimate,
        customLogo: Bitmap? = null,
        useDefaultLogo: Boolean = true,
        headerColor: Int = 0xFF5B9BD5.toInt() // Цвет шапки
    ): File {
        // Only items whose quantity is exactly 0.0 are dropped from the table. The grand total
        // later comes from estimate.totalAmount, not from the drawn rows.
        val nonZeroItems = estimate.items.filter { it.quantity != 0.0 }
        
        // 1. Группируем данные
        val groupedItems = nonZeroItems.groupBy { it.section }
        // groupBy keeps sections in order of first appearance, and the measuring and drawing loops
        // both walk this same map. Section headers and subtotals are left out only when the single
        // section is named "Основное". If the map is empty, size is 0, so first() is never called
        // and the table has no rows.
        val hasOnlyBasicSection = groupedItems.size == 1 && groupedItems.keys.first() == "Основное"

        val pageWidth = 595 // A4 Width in points
        val margin = 30f
        // This is 535 points. The six column fractions below add up to 1.0, so the last column
        // boundary lands exactly at pageWidth - margin (565).
        val tableWidth = pageWidth - margin * 2
        
        // Ширина колонок
        val colNumW = tableWidth * 0.07f
        // colNameW is about 203.3 points. Names are wrapped to its Int value minus 10 (193) to
        // leave padding, both when measuring and when drawing.
        val colNameW = tableWidth * 0.38f
        val colUnitW = tableWidth * 0.08f
        val colQtyW = tableWidth * 0.12f
        val colPriceW = tableWidth * 0.15f
        val colSumW = tableWidth * 0.20f

        // Both measuring and drawing use this paint. Its textAlign and typeface change while rows
        // are drawn and are set back to LEFT and DEFAULT before each name layout is built.
        val paintText = TextPaint().apply {
            color = Color.BLACK
            textSize = 12f
            typeface = Typeface.DEFAULT
        }

        // --- Расчет высоты страницы сканированием ---
        val rowHeights = mutableMapOf<String, Float>()
        var totalTableHeight = 0f

        for ((section, items) in groupedItems) {
            // Высота заголовка раздела
            if (!hasOnlyBasicSection) totalTableHeight += 25f

            for (item in items) {
                val staticLayout = StaticLayout.Builder.obtain(item.name, 0, item.name.length, paintText, colNameW.toInt() - 10)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(false)
                    .build()
                
                // Rows are at least 30 points tall; a name layout 42 points tall gives a 52-point
                // row. Items that share an id share one map entry, so the last measured height is
                // used for each of them.
                val height = maxOf(30f, staticLayout.height.toFloat() + 10f)
                rowHeights[item.id] = height
                totalTableHeight += height
            }

            // Высота итога раздела
            if (!hasOnlyBasicSection) totalTableHeight += 25f
        }

        // Логотип
        val logoHeight = if (customLogo != null) 60f else if (useDefaultLogo) 60f else 0f
        
        // Высота шапки (отступ сверху и логотип)
        val headerContentHeight = margin + logoHeight
        
        // Общая высота контента: шапка, заголовок таблицы, таблица, итог
        val contentHeight = headerContentHeight + 60f + 10f + 30f + totalTableHeight + 60f

        // Worked example: the default logo gives headerContentHeight 90. Two sections holding
        // three 30-point rows add 2*(25+25)+90 = 190. Content is then 90+60+10+30+190+60 = 440,
        // plus 100 is 540, so the page stays 842 tall. Only content taller than 742 points makes
        // the page longer.
        val pageHeight = maxOf(842, contentHeight.toInt() + 100) // Минимум A4, но растягиваем если надо

        val pdfDocument = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
        // A single page is used, and finishPage must be called on it before writeTo.
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas

        // Стили
        val paintBold = Paint().apply { typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD) }
        val paintHeader = Paint().apply { 
            color = headerColor
            style = Paint.Style.FILL
        }
        val paintHeaderText = Paint().apply { 
            color = Color.WHITE
            textSize = 12f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val paintGreyBg = Paint().apply {
            color = Color.LTGRAY
            style = Paint.Style.FILL
            alpha = 50
        }
        val paintSectionText = Paint().apply {
            color = headerColor // Текст раздела в цвет шапки
            textSize = 12f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val paintBorder = Paint().apply { 
            color = Color.LTGRAY
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }

        // Matches the top offset assumed in headerContentHeight.
        var currentY = margin

        // 1. Лого и Заголовок
        if (customLogo != null || useDefaultLogo) {
            // Загрузка логотипа
            val logo = customLogo ?: try {
                // This runs only when no custom logo is given. If decoding throws, nothing is
                // drawn, but the logo's height is still skipped below.
                BitmapFactory.decodeResource(context.resources, R.drawable.smeta)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            // Worked example: a 200x100 bitmap gets scaleFactor 0.5 and is drawn at 100x50. Its
            // rectangle spans currentY to currentY+50, inside the 60-point slot.
            if (logo != null) {
                // 1. Задаем целевую высоту
                val targetHeight = 50f
                
                // 2. Считаем коэффициент масштабирования, чтобы высота была именно такой
                val scaleFactor = targetHeight / logo.height.toFloat()
                
                // 3. Вычисляем итоговую ширину на основе этого коэффициента (сохраняя пропорции)
                val targetWidth = logo.width * scaleFactor
                
                // 4. Рисуем
                val destRect = RectF(
                    margin, 
                    currentY + 25f - targetHeight / 2f, // Центрируем по вертикали
                    margin + targetWidth, 
                    currentY + 25f + targetHeight / 2f
                )
                canvas.drawBitmap(logo, null, destRect, null)
            }
            currentY += logoHeight
        } else {
            // Without a logo, the title block starts at 40 rather than at margin.
            currentY = 40f
        }

        // Название сметы
        paintBold.textSize = 24f
        paintBold.color = Color.BLACK
        // The title, date and optional address baselines are offsets from currentY (25, 50 and
        // 70). currentY itself moves only after all three are drawn.
        canvas.drawText(estimate.name, margin, currentY + 25f, paintBold)

        // Дата
        val dateFormat = SimpleDateFormat("dd.MM.yyyy", Locale("ru"))
        val dateStr = "Дата: ${dateFormat.format(estimate.date)}"
        canvas.drawText(dateStr, margin, currentY + 50f, paintText)
        
        // Адрес
        if (estimate.address.isNotBlank()) {
            val addressPaint = TextPaint().apply {
                color = Color.DKGRAY
                textSize = 14f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
            }
            canvas.drawText("Адрес: ${estimate.address}", margin, currentY + 70f, addressPaint)
            // These extra 20 points make room for the address line and push the table down by the
            // same amount.
            currentY += 20f
        }
        
        currentY += 70f

        // 2. Шапка таблицы
        val thHeight = 30f
        // Границы колонок: начало таблицы, разделители и конец таблицы
        var curX = margin
        // colXs holds seven x values. Index 0 is the table's left edge, 1 to 5 are the inner
        // dividers, and 6 (last) is the right edge; all cell text below is placed between or
        // against these values.
        val colXs = mutableListOf(curX) // Start X
        curX += colNumW; colXs.add(curX)
        curX += colNameW; colXs.add(curX)
        curX += colUnitW; colXs.add(curX)
        curX += colQtyW; colXs.add(curX)
        curX += colPriceW; colXs.add(curX)
        curX += colSumW; colXs.add(curX) // End X
        
        // Отрисовка шапки
        canvas.drawRect(margin, currentY, pageWidth - margin, currentY + thHeight, paintHeader)
        // The fill is drawn before the outline, so the border sits on top of it.
        canvas.drawRect(margin, currentY, pageWidth - margin, currentY + thHeight, paintBorder)
        
        // Белые вертикальные линии разделяют ячейки шапки
        val linePaint = Paint().apply { color = Color.WHITE }
        canvas.drawLine(colXs[1], currentY, colXs[1], currentY + thHeight, linePaint)
        canvas.drawLine(colXs[2], currentY, colXs[2], currentY + thHeight, linePaint)
        canvas.drawLine(colXs[3], currentY, colXs[3], currentY + thHeight, linePaint)
        canvas.drawLine(colXs[4], currentY, colXs[4], currentY + thHeight, linePaint)
        canvas.drawLine(colXs[5], currentY, colXs[5], currentY + thHeight, linePaint)

        // Текст шапки (Белый)
        val hY = currentY + 20f
        paintHeaderText.textAlign = Paint.Align.CENTER
        canvas.drawText("№", (colXs[0] + colXs[1]) / 2f, hY, paintHeaderText)
        paintHeaderText.textAlign = Paint.Align.LEFT
        canvas.drawText("Наименование", colXs[1] + 5f, hY, paintHeaderText)
        paintHeaderText.textAlign = Paint.Align.CENTER
        canvas.drawText("Ед.", (colXs[2] + colXs[3]) / 2f, hY, paintHeaderText)
        canvas.drawText("Кол-во", (colXs[3] + colXs[4]) / 2f, hY, paintHeaderText)
        paintHeaderText.textAlign = Paint.Align.RIGHT
        // Right-aligned text is anchored 5 points left of its column's right boundary: colXs[5]
        // for the price and the table edge for the sum.
        canvas.drawText("Цена", colXs[5] - 5f, hY, paintHeaderText)
        canvas.drawText("Сумма", colXs.last() - 5f, hY, paintHeaderText)

        currentY += thHeight

        // 3. Данные
        var rowCounter = 1
        for ((section, items) in groupedItems) {
            if (!hasOnlyBasicSection) {
                // Заголовок раздела на сером полупрозрачном фоне
                canvas.drawRect(margin, currentY, pageWidth - margin, currentY + 25f, paintGreyBg)
                canvas.drawRect(margin, currentY, pageWidth - margin, currentY + 25f, paintBorder)
                // Each section header and subtotal is 25 points tall here. This must equal the 25
                // added per section in the measuring loop, or rows would run past the computed
                // page height.
                canvas.drawText(section.uppercase(), margin + 10, currentY + 18f, paintSectionText)
                currentY += 25f
            }

            var sectionSum = 0.0
            for (item in items) {
                sectionSum += item.total

                // The 30f fallback equals the minimum measured row height.
                val rowH = rowHeights[item.id] ?: 30f
                
                // Рисуем рамки строк
                canvas.drawRect(margin, currentY, pageWidth - margin, currentY + rowH, paintBorder)
                
                // Вертикальные линии (разделители колонок)
                canvas.drawLine(colXs[1], currentY, colXs[1], currentY + rowH, paintBorder)
                canvas.drawLine(colXs[2], currentY, colXs[2], currentY + rowH, paintBorder)
                canvas.drawLine(colXs[3], currentY, colXs[3], currentY + rowH, paintBorder)
                canvas.drawLine(colXs[4], currentY, colXs[4], currentY + rowH, paintBorder)
                canvas.drawLine(colXs[5], currentY, colXs[5], currentY + rowH, paintBorder)

                // This is the baseline for single-line cells. For a 30-point row and 12-point text
                // it is currentY + 15 + 4, which roughly centres the glyphs.
                val textCenterY = currentY + rowH / 2f + paintText.textSize / 3f
                
                // Контент
                paintText.textAlign = Paint.Align.CENTER
                canvas.drawText(rowCounter.toString(), (colXs[0] + colXs[1]) / 2f, textCenterY, paintText)
                
                // These are the measuring settings again, so this layout wraps exactly like the
                // one measured earlier and fits its precomputed rowH. A centred or bold paint
                // would shift or widen the drawn name.
                paintText.textAlign = Paint.Align.LEFT
                paintText.typeface = Typeface.DEFAULT
                // Название с переносом строк
                val nameLayout = StaticLayout.Builder.obtain(item.name, 0, item.name.length, paintText, colNameW.toInt() - 10)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(false)
                    .build()
                canvas.save()
                // The layout draws at the origin, so the canvas is moved to the cell's padded
                // corner. It is restored afterwards so later absolute coordinates stay valid.
                canvas.translate(colXs[1] + 5f, currentY + 5f)
                nameLayout.draw(canvas)
                canvas.restore()

                paintText.textAlign = Paint.Align.CENTER
                canvas.drawText(item.unit, (colXs[2] + colXs[3]) / 2f, textCenterY, paintText)
                canvas.drawText(formatQuantity(item.quantity), (colXs[3] + colXs[4]) / 2f, textCenterY, paintText)
                
                paintText.textAlign = Paint.Align.RIGHT
                paintText.typeface = Typeface.DEFAULT
                canvas.drawText(formatMoneySimple(item.price), colXs[5] - 5f, textCenterY, paintText)
                // Only the row total is bold. The typeface is reset right after because the next
                // row reuses the same paint.
                paintText.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                canvas.drawText(formatMoneySimple(item.total), colXs.last() - 5f, textCenterY, paintText)
                paintText.typeface = Typeface.DEFAULT // Reset

                currentY += rowH
                rowCounter++
            }

            if (!hasOnlyBasicSection) {
                canvas.drawRect(margin, currentY, pageWidth - margin, currentY + 25f, paintBorder)
                val sectionTotalPaint = Paint().apply {
                    color = Color.DKGRAY
                    textSize = 12f
                    textAlign = Paint.Align.RIGHT
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
                }
                // sectionSum adds up item.total for the rows drawn in this section only.
                canvas.drawText("Итого по разделу ($section): ${formatMoneyFull(sectionSum)}", pageWidth - margin - 5f, currentY + 18f, sectionTotalPaint)
                currentY += 25f
            }
        }

        // 4. Итого общий
        currentY += 10f
        paintBold.color = Color.BLACK
        paintBold.textSize = 16f
        paintBold.textAlign = Paint.Align.RIGHT
        // The total is right-aligned at the table's right edge, since pageWidth - margin equals
        // colXs.last().
        canvas.drawText("ИТОГО: ${formatMoneyFull(estimate.totalAmount)}", pageWidth - margin, currentY + 30f, paintBold)

        pdfDocument.finishPage(page)

        // Сохранение
        val safeAddress = estimate.address.replace("[^a-zA-Zа-яА-Я0-9 .-]".toRegex(), "_")
        val safeName = estimate.name.replace("[^a-zA-Zа-яА-Я0-9 .-]".toRegex(), "_")
        // A non-blank address names the file; otherwise the estimate name is used with an
        // estimate_ prefix. Estimates whose sanitized address is the same map to the same file in
        // cacheDir, and FileOutputStream overwrites it.
        val fileName = if (safeAddress.isNotBlank()) "$safeAddress.pdf" else "estimate_$safeName.pdf"
        
        val file = File(context.cacheDir, fileName)
        try {
            // A failed write is logged and thrown on, so no missing or partial file is returned.
            FileOutputStream(file).use { pdfDocument.writeTo(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            // Closing in finally releases the document on both success and failure.
            pdfDocument.close()
        }
        return file
    }
}
