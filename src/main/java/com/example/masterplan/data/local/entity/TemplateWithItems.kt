/*
 * Room relation result pairing one template row with every template_items row whose templateId
 * equals that template's id.
 */
package com.example.masterplan.data.local.entity

import androidx.room.Embedded
import androidx.room.Relation

data class TemplateWithItems(
    @Embedded
    val template: TemplateEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "templateId"
    )
    val items: List<TemplateItemEntity>
)
