package com.dortavex.guardian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** School stage of a class, with the colour its child chip takes in the drawer header. */
enum class ClassCategory(val label: String, val color: Color) {
    PRE_PRIMARY("Pre-primary", Color(0xFF8E24AA)),
    PRIMARY("Primary", Color(0xFF2E7D32)),
    SECONDARY("Secondary", Color(0xFF1565C0)),
    HIGHER_SECONDARY("Higher Secondary", Color(0xFFEF6C00)),
    OTHER("Other", Color(0xFF546E7A)),
}

private val CLASS_WORDS = listOf(
    "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten", "eleven", "twelve"
)

/** Play, nursery and KG are pre-primary; classes 1-5 primary, 6-10 secondary, 11-12 higher secondary. */
fun getCategoryForClass(className: String?): ClassCategory {
    val name = className?.lowercase() ?: return ClassCategory.OTHER
    if (listOf("play", "nursery", "kg", "pre").any { it in name }) return ClassCategory.PRE_PRIMARY
    val number = Regex("\\d+").find(name)?.value?.toIntOrNull()
        ?: Regex("[a-z]+").findAll(name).map { CLASS_WORDS.indexOf(it.value) + 1 }.firstOrNull { it > 0 }
    return when (number) {
        in 1..5 -> ClassCategory.PRIMARY
        in 6..10 -> ClassCategory.SECONDARY
        in 11..12 -> ClassCategory.HIGHER_SECONDARY
        else -> ClassCategory.OTHER
    }
}

/** A white disc with the first letter of the category in its colour. */
@Composable
fun CategoryBadge(category: ClassCategory, modifier: Modifier = Modifier) {
    Box(modifier.clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
        Text(category.label.take(1), color = category.color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
