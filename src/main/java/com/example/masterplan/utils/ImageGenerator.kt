/*
 * Renders a saved estimate as one tall PNG table and saves it in the app cache. The code runs in
 * two passes over the same section grouping. The first pass measures every row's wrapped name to
 * size the bitmap. The second pass draws the logo, title, date and address, then the column
 * header, section headers, rows, section subtotals and the grand total. The row heights from the
 * first pass are reused in the second, so both passes must lay out names with the same paint state
 * and width.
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
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.example.masterplan.R
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.model.SavedEstimate
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Holds only the context, which is used for the default logo resource and the cache directory;
 * each call builds its own bitmap and paints, so calls share no state.
 */
class ImageGenerator(private val context: Context) {

    /**
     * Returns a list with at most one file: empty if the bitmap cannot be allocated or the PNG
     * cannot be written. A non-null customLogo is drawn even when useDefaultLogo is false;
     * useDefaultLogo only matters when customLogo is null.
     */
    fun generateImages(
        estimate: SavedEstimate,
        customLogo: Bitmap? = null,
        useDefaultLogo: Boolean = true,
        headerColor: Int = Color.rgb(91, 155, 213) // Стандартный синий
    ): List<File> {
        val files = ArrayList<File>()

        // 1. Фильтруем и категоризируем данные
        val validItems = estimate.items.filter { it.quantity != 0.0 }
        // LinkedHashMap keeps sections in the order their first item appears, and that order is
        // used for both measuring and drawing.
        val uniqueSections = LinkedHashMap<String, MutableList<EstimateItem>>()
        for (item in validItems) {
            uniqueSections.getOrPut(item.section) { mutableListOf() }.add(item)
        }
        // When every remaining item is in the single section "Основное", no section headers or
        // subtotals are drawn. Both passes test this flag, so the measured height matches what is
        // drawn.
        val isSingleMainSection = uniqueSections.size == 1 &&
                uniqueSections.keys.first() == "Основное"

        // With a logo, the title block starts at 40 + 140 = 180; without one it starts at 40 + 20
        // = 60.
        val hasLogo = customLogo != null || useDefaultLogo
        // Место под логотип над заголовком сметы
        val logoSpace = if (hasLogo) 140f else 20f

        // 2. Константы и размеры
        val width = 1240
        val tableMargin = 40f
        val headerHeight = 70f
        val rowHeight = 60f
        val groupHeaderHeight = 60f
        // 1240 − 2·40 = 1160 px of table width shared by the columns below.
        val tableWidth = width - tableMargin * 2

        // Ширины столбцов
        // Сумма должна быть 1.0
        val colPct = 0.07f
        // 0.07 + 0.38 + 0.08 + 0.12 + 0.15 + 0.2 = 1.0, so the last column ends exactly at the
        // right margin, 1200.
        val colName = 0.38f
        val colUnit = 0.08f
        val colQty = 0.12f
        val colPrice = 0.15f
        val colSum = 0.2f

        // 1. Подготовка Paint для расчета
        val descriptionPaint = TextPaint().apply {
            isAntiAlias = true
            color = Color.BLACK
            textSize = 26f
            typeface = Typeface.DEFAULT
        }

        // 2. Расчет высоты (height calculation pass)
        var calculatedHeight = 0f
        // Keyed by item.id, so items that share an id also share the height measured last for that
        // id.
        val rowHeights = HashMap<String, Float>()
        // 1160 · 0.38 = 440.8. The layout below wraps at 440 − 20 = 420 px, leaving 10 px of
        // padding on each side of the name.
        val nameWidth = tableWidth * colName

        for (items in uniqueSections.values) {
            // Reserves space for the section header here and, at the end of the loop, for the
            // subtotal row; each is 60 px.
            if (!isSingleMainSection) calculatedHeight += groupHeaderHeight
            for (item in items) {
                // This must match the drawing pass: same paint, default typeface, 26 px size and
                // the same width. Otherwise rows would overlap or leave gaps.
                val textLayout = StaticLayout.Builder.obtain(item.name, 0, item.name.length, descriptionPaint, nameWidth.toInt() - 20)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(false)
                    .build()

                var h = rowHeight // Минимальная высота
                // A name that wraps to two lines of about 30 px each gives 60 + 20 = 80, taller
                // than the 60 px minimum. A single line stays at 60.
                val textH = textLayout.height.toFloat() + 20f // Текст + паддинг
                if (textH > h) h = textH

                calculatedHeight += h
                rowHeights[item.id] = h
            }
            if (!isSingleMainSection) calculatedHeight += groupHeaderHeight // Итого по разделу
        }

        // Верх блока с названием сметы
        var headerTop = tableMargin + logoSpace

        // Заголовок, шапка таблицы, строки, итог по смете и нижний отступ
        val height = (headerTop + 120f + headerHeight + calculatedHeight + 150f + 40f).toInt()

        // 3. Создание Bitmap
        val bitmap: Bitmap
        try {
            // If this throws, an OutOfMemoryError for a too tall table included, nothing is drawn
            // or saved.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch (e: Throwable) {
            // Nothing has been drawn yet, so returning here leaves no partial image and no file.
            e.printStackTrace()
            return emptyList()
        }

        val canvas = Canvas(bitmap)
        // The bitmap starts transparent in ARGB_8888, so it is filled white before anything else
        // is drawn.
        canvas.drawColor(Color.WHITE)

        // 4. Создание всех необходимых Paint заранее

        val titlePaint = Paint().apply {
            isAntiAlias = true
            color = Color.BLACK
            textSize = 48f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // Paint для шапки таблицы (фон)
        val tableHeaderPaint = Paint().apply {
            isAntiAlias = true
            color = headerColor
            style = Paint.Style.FILL
        }

        // Paint для текста в шапке
        val headerTextPaint = Paint().apply {
            isAntiAlias = true
            color = Color.WHITE
            textSize = 26f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // Paint для заголовков групп
        val groupHeaderBgPaint = Paint().apply {
            color = Color.rgb(240, 240, 240)
            style = Paint.Style.FILL
        }
        val groupHeaderTextPaint = Paint().apply {
            isAntiAlias = true
            color = headerColor
            textSize = 28f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // Paint для линий сетки
        val linePaint = Paint().apply {
            color = Color.LTGRAY
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }

        // Paint для цифр в нижней части (итоги)
        val totalPricePaint = Paint().apply {
            color = Color.BLACK
            textSize = 36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.RIGHT
            isAntiAlias = true
        }

        // Вычисляем X начала каждого столбца
        val xPct = tableMargin
        val wPct = tableWidth * colPct
        val xName = xPct + wPct
        val wName = tableWidth * colName
        val xUnit = xName + wName
        val wUnit = tableWidth * colUnit
        val xQty = xUnit + wUnit
        val wQty = tableWidth * colQty
        val xPrice = xQty + wQty
        val wPrice = tableWidth * colPrice
        val xSum = xPrice + wPrice
        val wSum = tableWidth * colSum

        // 5. Шапка документа (Лого + Адрес)
        if (hasLogo) {
            // BitmapFactory.decodeResource returns null when it cannot decode the resource, and in
            // that case the logo is skipped.
            val logoBitmap: Bitmap? = customLogo ?: try {
                BitmapFactory.decodeResource(context.resources, R.drawable.smeta)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            if (logoBitmap != null) {
                // Логотип высотой 100 с сохранением пропорций
                val logoHeight = 100f
                // Scales to 100 px tall and keeps the aspect ratio. For example, a 400×200 logo
                // becomes 200×100.
                val scale = logoHeight / logoBitmap.height
                val logoWidth = logoBitmap.width * scale
                // The logo always spans y 55–155, whatever the title position. That is above the
                // title block, which starts at 180 when a logo is present.
                val logoCenterY = 90f
                val logoOffset = 15f

                canvas.drawBitmap(
                    logoBitmap, null,
                    RectF(
                        tableMargin, logoCenterY - logoHeight / 2 + logoOffset,
                        tableMargin + logoWidth, logoCenterY + logoHeight / 2 + logoOffset
                    ),
                    null
                )
            }
        }

        // Заголовок Сметы
        canvas.drawText(estimate.name, tableMargin, headerTop + 50f, titlePaint)

        // Дата и адрес
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale("ru"))
        // The date is formatted as dd.MM.yyyy with a Russian locale, so a date in March shows as
        // 05.03.2024-style digits.
        canvas.drawText("Дата: ${sdf.format(estimate.date)}", tableMargin, headerTop + 100f, descriptionPaint)

        if (estimate.address.isNotBlank()) {
            val addrPaint = Paint().apply { isAntiAlias = true; color = Color.DKGRAY; textSize = 30f }
            canvas.drawText("Адрес: ${estimate.address}", tableMargin, headerTop + 140f, addrPaint)
            // This pushes the table down 40 px after the bitmap height has already been fixed. The
            // 150 + 40 reserved at the bottom absorbs it. With an address, the total's baseline
            // sits at headerTop + 40 + 120 + 70 + rows + 20 + 50 = headerTop + 300 + rows, which
            // is inside the height of headerTop + 380 + rows.
            headerTop += 40f
        }

        // Начало таблицы
        val startTableY = headerTop + 120f

        // Шапка таблицы (рисуем полосу)
        canvas.drawRect(tableMargin, startTableY, width - tableMargin, startTableY + headerHeight, tableHeaderPaint)

        // Рамка таблицы
        canvas.drawRect(tableMargin, startTableY, width - tableMargin, startTableY + headerHeight, linePaint)

        // Текст в шапке
        val headerTextY = startTableY + 45f
        // A single paint is reused, so its alignment must be set before each group of header
        // labels.
        headerTextPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("№", xPct + wPct / 2, headerTextY, headerTextPaint)

        headerTextPaint.textAlign = Paint.Align.LEFT
        canvas.drawText("Наименование", xName + 10f, headerTextY, headerTextPaint)

        headerTextPaint.textAlign = Paint.Align.CENTER
        canvas.drawText("Ед.", xUnit + wUnit / 2, headerTextY, headerTextPaint)
        canvas.drawText("Кол-во", xQty + wQty / 2, headerTextY, headerTextPaint)

        headerTextPaint.textAlign = Paint.Align.RIGHT
        // "Цена" is anchored 10 px left of xSum, the right edge of the price column, to line up
        // with the right-aligned prices below.
        canvas.drawText("Цена", xSum - 10f, headerTextY, headerTextPaint)
        canvas.drawText("Сумма", xSum + wSum - 10f, headerTextY, headerTextPaint)

        // Вертикальные линии в шапке
        val headerLinePaint = Paint().apply {
            color = Color.WHITE
            strokeWidth = 2f
        }
        // These separators are white so they show against the coloured header strip, while the
        // grid in the rows uses light gray.
        canvas.drawLine(xName, startTableY, xName, startTableY + headerHeight, headerLinePaint)
        canvas.drawLine(xUnit, startTableY, xUnit, startTableY + headerHeight, headerLinePaint)
        canvas.drawLine(xQty, startTableY, xQty, startTableY + headerHeight, headerLinePaint)
        canvas.drawLine(xPrice, startTableY, xPrice, startTableY + headerHeight, headerLinePaint)
        canvas.drawLine(xSum, startTableY, xSum, startTableY + headerHeight, headerLinePaint) // Линия перед суммой

        var currentY = startTableY + headerHeight

        // 6. Заполнение таблицы
        var rowIndex = 1

        // rowIndex is not reset per section, so numbering runs across the whole estimate.
        for ((sectionName, items) in uniqueSections) {
            // Заголовок группы
            if (!isSingleMainSection) {
                canvas.drawRect(tableMargin, currentY, width - tableMargin, currentY + groupHeaderHeight, groupHeaderBgPaint)
                canvas.drawRect(tableMargin, currentY, width - tableMargin, currentY + groupHeaderHeight, linePaint)
                canvas.drawText(sectionName.uppercase(), tableMargin + 20, currentY + 40, groupHeaderTextPaint)
                currentY += groupHeaderHeight
            }

            var sectionTotal = 0.0

            for (item in items) {
                // Falls back to the 60 px minimum if no height was measured for this id.
                val h = rowHeights[item.id] ?: rowHeight
                val rowY = currentY

                // Рисуем рамку строки
                canvas.drawRect(tableMargin, rowY, width - tableMargin, rowY + h, linePaint)

                // Вертикальные линии (для полной сетки)
                canvas.drawLine(xName, rowY, xName, rowY + h, linePaint)
                canvas.drawLine(xUnit, rowY, xUnit, rowY + h, linePaint)
                canvas.drawLine(xQty, rowY, xQty, rowY + h, linePaint)
                canvas.drawLine(xPrice, rowY, xPrice, rowY + h, linePaint)
                canvas.drawLine(xSum, rowY, xSum, rowY + h, linePaint)

                // Текст ячеек (вертикальное центрирование)
                val textY = rowY + h / 2 + descriptionPaint.textSize / 3

                // The row baseline is the row middle plus a third of the 26 px text size. For h =
                // 60 that is rowY + 38.7, which roughly centres a single line.
                descriptionPaint.textAlign = Paint.Align.CENTER
                canvas.drawText(rowIndex.toString(), xPct + wPct / 2, textY, descriptionPaint)

                // Наименование (Перенос строк!)
                descriptionPaint.textAlign = Paint.Align.LEFT
                // This resets the typeface before the name layout is rebuilt, because the previous
                // row left the paint bold for the sum.
                descriptionPaint.typeface = Typeface.DEFAULT

                // The name is drawn from the row top with a 10 px inset, not centred, which
                // matches the 20 px padding added when measuring.
                val textLayout = StaticLayout.Builder.obtain(item.name, 0, item.name.length, descriptionPaint, wName.toInt() - 20)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(0f, 1f)
                    .setIncludePad(false)
                    .build()

                canvas.save()
                canvas.translate(xName + 10f, rowY + 10f) // Смещение на внутренний отступ
                textLayout.draw(canvas)
                canvas.restore()

                // Ед. изм
                descriptionPaint.textAlign = Paint.Align.CENTER
                canvas.drawText(item.unit, xUnit + wUnit / 2, textY, descriptionPaint)

                // Кол-во
                canvas.drawText(formatQuantity(item.quantity), xQty + wQty / 2, textY, descriptionPaint)

                // Цена
                descriptionPaint.textAlign = Paint.Align.RIGHT
                // The price is right-aligned 10 px inside the price column's right edge, and the
                // sum 10 px inside the table's right edge.
                descriptionPaint.typeface = Typeface.DEFAULT
                canvas.drawText(formatMoneySimple(item.price), xSum - 10f, textY, descriptionPaint)

                // Сумма
                descriptionPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                canvas.drawText(formatMoneySimple(item.total), xSum + wSum - 10f, textY, descriptionPaint)
                // This restores the regular typeface so the next row's name wraps exactly as it
                // did in the measuring pass.
                descriptionPaint.typeface = Typeface.DEFAULT

                // Only the drawn rows add to the subtotal, since items with zero quantity were
                // removed earlier.
                sectionTotal += item.total
                currentY += h
                rowIndex++
            }

            // Подитог по разделу
            if (!isSingleMainSection) {
                canvas.drawRect(tableMargin, currentY, width - tableMargin, currentY + groupHeaderHeight, linePaint)
                val subtotalPaint = Paint().apply {
                    isAntiAlias = true; color = Color.DKGRAY; textSize = 24f; textAlign = Paint.Align.RIGHT; typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
                }
                // The subtotal is right-aligned at 1240 − 40 − 20 = 1180, inside the table border.
                canvas.drawText("Итого по разделу ($sectionName): ${formatMoneyFull(sectionTotal)}",
                    width - tableMargin - 20, currentY + 40, subtotalPaint)
                currentY += groupHeaderHeight
            }
        }

        // 7. Итоговая сумма документа
        currentY += 20f
        // The grand total is read from estimate.totalAmount, not summed from the drawn rows, and
        // is right-aligned at the table edge, 1200.
        canvas.drawText("ИТОГО: ${formatMoneyFull(estimate.totalAmount)}", width - tableMargin, currentY + 50, totalPricePaint)

        // 8. Сохранение
        val safeAddress = estimate.address.replace("[^a-zA-Zа-яА-Я0-9 .-]".toRegex(), "_")
        // Any character other than Latin or Cyrillic а–я letters, digits, space, dot or hyphen
        // becomes "_". For example, "ул. Ленина, 5" becomes "ул. Ленина_ 5".
        val safeName = estimate.name.replace("[^a-zA-Zа-яА-Я0-9 .-]".toRegex(), "_")

        // The file name is built from the address when there is one, so exporting another estimate
        // with the same address replaces the earlier file in the cache.
        val fileName = if (safeAddress.isNotBlank()) "$safeAddress.png" else "estimate_${safeName}_full.png"
        val file = File(context.cacheDir, fileName)

        try {
            // On any exception the stream is closed, the file is not added and the list stays empty.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                // PNG is lossless, so the quality value 100 has no effect on the output.
                out.flush()
            }
            // The file is added only after the stream has closed without an exception.
            files.add(file)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return files
    }
}
