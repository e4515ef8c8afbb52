/*
 * Draws a spreadsheet-like estimate table in Compose: a coloured header, one row per estimate
 * item, an add-item row, empty filler rows and a bottom bar with the animated grand total. Every
 * row splits its width with the same six WEIGHT_* values, and every cell draws its lines with
 * gridBorder, so the vertical lines of all rows fall in the same places. Rows hold no state of
 * their own and only pass taps and long presses to the caller's lambdas. The only state is the
 * animated total in TotalBottomBar, which follows the value it is given.
 */
package com.example.masterplan.ui.components

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.animateValueAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.masterplan.model.EstimateItem
import com.example.masterplan.ui.theme.contrastingTextColor
import com.example.masterplan.ui.theme.dividerGray
import com.example.masterplan.ui.theme.sheetGridLine
import com.example.masterplan.ui.theme.sheetRowEven
import com.example.masterplan.ui.theme.sheetRowOdd
import com.example.masterplan.ui.theme.sheetTextBlack
import com.example.masterplan.ui.theme.textPrimary
import com.example.masterplan.utils.formatMoneyFull
import com.example.masterplan.utils.formatMoneySimple
import com.example.masterplan.utils.formatQuantity

// Компоновка (веса колонок)
const val WEIGHT_NUMBER = 0.08f
/**
 * Together with WEIGHT_NUMBER these weights add up to 1.00, so a 360 dp row splits into 28.8,
 * 151.2, 36, 46.8, 54 and 43.2 dp. Every row in this file uses the same set, so a change here
 * moves all the columns together.
 */
const val WEIGHT_NAME = 0.42f
const val WEIGHT_UNIT = 0.10f
const val WEIGHT_QTY = 0.13f
const val WEIGHT_PRICE = 0.15f
const val WEIGHT_TOTAL = 0.12f

/**
 * TableRow uses this as a minimum height that longer names can exceed, while AddItemRow and
 * EmptyGridRow use it as a fixed height.
 */
val ROW_HEIGHT = 44.dp

/**
 * Функция отрисовки границ ячейки (Grid).
 */
fun Modifier.gridBorder(
    color: Color = sheetGridLine,
    width: Dp = 1.dp,
    drawRight: Boolean = true,
    drawBottom: Boolean = true
): Modifier = this.drawBehind {
    // Converts the dp width to pixels with the draw scope's density, so 1.dp at density 2.75 gives
    // a 2.75 px stroke.
    val strokeWidth = width.toPx()
    // size is the bounds at this point in the modifier chain, so padding applied after gridBorder
    // lies inside the lines.
    val w = size.width
    val h = size.height

    // Only the right and bottom edges are drawn, so the left neighbour's right line and the upper
    // row's bottom line close each cell without doubling any line. The stroke is centred on the
    // edge, so half its width falls outside the cell.
    if (drawRight) {
        // Вертикальная линия справа
        drawLine(
            color = color,
            start = Offset(w, 0f),
            end = Offset(w, h),
            strokeWidth = strokeWidth
        )
    }
    // No left or top line is ever drawn here, so the first column's left edge and the first row's
    // top edge get no line from this modifier.
    if (drawBottom) {
        // Горизонтальная линия снизу
        drawLine(
            color = color,
            start = Offset(0f, h),
            end = Offset(w, h),
            strokeWidth = strokeWidth
        )
    }
}

/**
 * Универсальный модификатор для создания пунктирной рамки
 */
fun Modifier.dashedBorder(color: Color, width: Dp, radius: Dp) = this.drawBehind {
    // The dash intervals are raw pixels (10 drawn, 10 skipped, phase 0) and are not scaled by
    // density, so the dashes look smaller on denser screens.
    val stroke = Stroke(
        width = width.toPx(),
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
    )
    // The rounded rectangle follows the node's bounds and the stroke is centred on them, so half
    // the line width lies outside the bounds.
    drawRoundRect(color, cornerRadius = CornerRadius(radius.toPx()), style = stroke)
}

/**
 * Заголовок таблицы.
 * Использует фон на основе выбранного цвета сметы.
 */
@Composable
fun TableHeader(backgroundColor: Color) {
    // Вычисляем контрастный цвет текста для выбранного цвета фона
    val headerTextColor = contrastingTextColor(backgroundColor)
    // The grid lines take the text colour at 30% alpha, so on any background the lines follow the
    // same contrast choice as the labels.
    val headerBorderColor = headerTextColor.copy(alpha = 0.3f)

    // IntrinsicSize.Min makes the row as tall as its tallest cell's minimum height, and each
    // cell's fillMaxHeight then stretches to that height. This is what makes every cell's bottom
    // line meet at one level. heightIn keeps the header at least 40 dp tall.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .heightIn(min = 40.dp)
            .background(backgroundColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // 1. № (Цифра)
        Box(
            modifier = Modifier
                .weight(WEIGHT_NUMBER)
                .fillMaxHeight()
                .gridBorder(color = headerBorderColor)
                .padding(vertical = 8.dp, horizontal = 2.dp),
            contentAlignment = Alignment.Center
        ) {
            // The number and the four short headers set 11 sp explicitly, which overrides the size
            // from bodySmall.
            Text(
                "№",
                color = headerTextColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 2. Наименование (Текст с переносом)
        Box(
            modifier = Modifier
                .weight(WEIGHT_NAME)
                .fillMaxHeight()
                .gridBorder(color = headerBorderColor)
                .padding(vertical = 8.dp, horizontal = 4.dp),
            contentAlignment = Alignment.Center
        ) {
            // This header sets no fontSize, so it takes bodySmall's size, and it can wrap within
            // its 42% width, which raises the whole header through the intrinsic height.
            Text(
                "Наименование",
                color = headerTextColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 3. Ед.
        Box(
            modifier = Modifier
                .weight(WEIGHT_UNIT)
                .fillMaxHeight()
                .gridBorder(color = headerBorderColor),
            contentAlignment = Alignment.Center
        ) {
            // The unit, quantity and price header cells have no padding, so their text may use the
            // full cell width.
            Text(
                "Ед.",
                color = headerTextColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 4. Кол-во
        Box(
            modifier = Modifier
                .weight(WEIGHT_QTY)
                .fillMaxHeight()
                .gridBorder(color = headerBorderColor),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Кол-во",
                color = headerTextColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 5. Цена
        Box(
            modifier = Modifier
                .weight(WEIGHT_PRICE)
                .fillMaxHeight()
                .gridBorder(color = headerBorderColor),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "Цена",
                color = headerTextColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 6. Сумма
        Box(
            modifier = Modifier
                .weight(WEIGHT_TOTAL)
                .fillMaxHeight()
                // Без правой границы
                .gridBorder(color = headerBorderColor, drawRight = false)
                .padding(end = 4.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // Because padding comes after gridBorder, the bottom line spans the full cell width
            // while the text sits 4 dp in from the right edge. The right alignment matches the
            // total values in the data rows.
            Text(
                "Сумма",
                color = headerTextColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Строка таблицы с данными позиции.
 * Поддерживает контекстные цвета.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TableRow(
    item: EstimateItem,
    index: Int,
    rowColor: Color? = null,
    onNameClick: () -> Unit,
    onUnitClick: () -> Unit,
    onQuantityClick: () -> Unit,
    onPriceClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Определение цвета строки:
    // Если передан пользовательский цвет (rowColor), используем его (в паре с белым).
    // Иначе используем стандартный чередующийся цвет (Zebra striping).
    val finalRowColor = if (rowColor != null) {
        // With a custom colour the even indices stay white. Index 0 (shown as 1) is white and
        // index 1 gets rowColor, so only every second row shows the chosen colour.
        if (index % 2 == 0) Color.White else rowColor
    } else {
        if (index % 2 == 0) sheetRowEven else sheetRowOdd
    }

    // The index is zero-based, so the displayed number is one higher: index 0 shows "1".
    val itemIndexText = (index + 1).toString()
    // ifEmpty only replaces a zero-length name, so a name of spaces is shown as it is and looks
    // blank.
    val nameText = item.name.ifEmpty { "Название" }
    val unitTextValue = item.unit

    // The values are formatted again on every recomposition of the row.
    val quantityText = formatQuantity(item.quantity)
    val priceText = formatMoneySimple(item.price)
    // The sum shown is item.total as stored; it is not computed here from quantity and price.
    val totalText = formatMoneySimple(item.total)

    // The text colour stays fixed whatever rowColor is chosen.
    val textColor = sheetTextBlack

    // This uses the same intrinsic-height pattern as the header, with ROW_HEIGHT as the floor. A
    // long name that wraps makes the whole row taller, and every cell's lines stretch with it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .heightIn(min = ROW_HEIGHT)
            .background(finalRowColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 1. № (Цифра)
        Box(
            modifier = Modifier
                .weight(WEIGHT_NUMBER)
                .fillMaxHeight()
                .combinedClickable(onClick = {}, onLongClick = onLongClick)
                .gridBorder(),
            contentAlignment = Alignment.Center
        ) {
            // In this cell combinedClickable comes before gridBorder. Its onClick is an empty
            // lambda, so a tap does nothing and only a long press reaches onLongClick.
            Text(
                itemIndexText,
                color = textColor,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 2. Наименование (Текст с переносом)
        Box(
            modifier = Modifier
                .weight(WEIGHT_NAME)
                .fillMaxHeight()
                .gridBorder()
                .clickable(onClick = onNameClick)
                .padding(horizontal = 4.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The name cell places clickable after gridBorder and before padding, so the touch
            // area and ripple cover the whole cell, padding included.
            Text(
                nameText,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 3. Ед. (Текст)
        Box(
            modifier = Modifier
                .weight(WEIGHT_UNIT)
                .fillMaxHeight()
                .gridBorder()
                .clickable(onClick = onUnitClick),
            contentAlignment = Alignment.Center
        ) {
            // The unit is shown raw with no placeholder, so an empty unit leaves a blank cell that
            // can still be tapped.
            Text(
                unitTextValue,
                color = textColor,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 4. Кол-во (Число по центру)
        Box(
            modifier = Modifier
                .weight(WEIGHT_QTY)
                .fillMaxHeight()
                .gridBorder()
                .clickable(onClick = onQuantityClick),
            contentAlignment = Alignment.Center
        ) {
            // The quantity text comes from formatQuantity, while price and sum use
            // formatMoneySimple.
            Text(
                quantityText,
                color = textColor,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 5. Цена (Число по центру)
        Box(
            modifier = Modifier
                .weight(WEIGHT_PRICE)
                .fillMaxHeight()
                .gridBorder()
                .clickable(onClick = onPriceClick),
            contentAlignment = Alignment.Center
        ) {
            Text(
                priceText,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // 6. Сумма (Число по правому краю)
        Box(
            modifier = Modifier
                .weight(WEIGHT_TOTAL)
                .fillMaxHeight()
                // Без правой границы для последней колонки
                .gridBorder(drawRight = false)
                .padding(end = 4.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // The sum cell has no click handler, and it is the only bold text in the row.
            Text(
                totalText,
                color = textColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Кнопка добавления новой позиции.
 * Оформлена как строка таблицы.
 */
@Composable
fun AddItemRow(onClick: () -> Unit) {
    // This row has a fixed height and no intrinsic sizing, so its label stays on one line.
    // gridBorder comes after background, so the bottom line is drawn over the green fill.
    // clickable comes last, so the whole row responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(ROW_HEIGHT)
            .background(Color(0xFFF0FDF4)) // Светло-зелёный фон
            .gridBorder(color = sheetGridLine, drawRight = false)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description; the text next to it names the action.
        Icon(
            imageVector = Icons.Default.AddCircle,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color(0xFF16A34A)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "Добавить позицию",
            color = Color(0xFF16A34A),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Пустая строка для заполнения свободного места (эстетика сетки).
 */
@Composable
fun EmptyGridRow(index: Int) {
    // The stripe rule matches TableRow without a rowColor: it depends only on index parity.
    val rowColor = if (index % 2 == 0) sheetRowEven else sheetRowOdd

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(ROW_HEIGHT)
            .background(rowColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // These are empty cells with the same weights and borders as the data rows, so their grid
        // lines continue the table's columns.
        Box(modifier = Modifier.weight(WEIGHT_NUMBER).fillMaxHeight().gridBorder())
        Box(modifier = Modifier.weight(WEIGHT_NAME).fillMaxHeight().gridBorder())
        Box(modifier = Modifier.weight(WEIGHT_UNIT).fillMaxHeight().gridBorder())
        Box(modifier = Modifier.weight(WEIGHT_QTY).fillMaxHeight().gridBorder())
        Box(modifier = Modifier.weight(WEIGHT_PRICE).fillMaxHeight().gridBorder())
        // As in the other rows, the last column omits its right line.
        Box(modifier = Modifier.weight(WEIGHT_TOTAL).fillMaxHeight().gridBorder(drawRight = false))
    }
}

/**
 * Нижняя панель с итоговой суммой.
 */
@Composable
fun TotalBottomBar(total: Double) {
    // On first composition the value starts at the target; later changes count up or down over
    // 600 ms and end on the exact total, fractions included.
    val animatedTotal by animateValueAsState(
        targetValue = total,
        typeConverter = TwoWayConverter({ AnimationVector1D(it.toFloat()) }, { it.value.toDouble() }),
        animationSpec = tween(600),
        label = "TotalAnimation"
    )

    // The shadow elevation sets the bar apart from the table that scrolls above it.
    Surface(
        color = Color.White,
        tonalElevation = 4.dp,
        shadowElevation = 16.dp,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This 1 dp divider marks the top edge of the bar above the label and the amount.
            HorizontalDivider(color = dividerGray, thickness = 1.dp)
            // SpaceBetween places the label at the left edge and the amount at the right edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "ИТОГО:",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                // During the 600 ms animation formatMoneyFull receives the in-between values, so
                // the displayed amount changes on every frame until it settles on total.
                Text(
                    formatMoneyFull(animatedTotal),
                    color = Color(0xFF16A34A),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }
    }
}
