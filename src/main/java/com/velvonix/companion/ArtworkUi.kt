/*
 * Compose helpers for showing drawable artwork. A card lays out an image beside a title and
 * description, with a full-width outlined button underneath. inventoryArt turns an item name into
 * a drawable id that callers can pass as the card's art.
 */
package com.velvonix.companion

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
fun RpgArt(resource: Int, modifier: Modifier = Modifier) {
    // A null content description marks the image as decorative, so accessibility services skip it.
    Image(
        painter = painterResource(resource),
        contentDescription = null,
        modifier = modifier,
    )
}

@Composable
fun IllustratedCard(
    title: String,
    description: String,
    art: Int,
    button: String,
    enabled: Boolean = true,
    action: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                RpgArt(art, Modifier.size(76.dp))
                // weight(1f) gives the text column whatever width remains after the 76dp art and
                // the 16dp gap, so long titles wrap instead of pushing the art off the card.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(title, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
                    Text(description, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // When enabled is false, the button is drawn disabled and action is not invoked on
            // tap.
            OutlinedButton(onClick = action, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(button) }
        }
    }
}

/**
 * The name is trimmed, lowercased and has "ignot" rewritten to "ingot" before matching, so "
 * Copper Ignot" resolves to the copper ingot drawable. Any unmatched name, including an empty one,
 * falls back to the generic inventory image.
 */
fun inventoryArt(name: String): Int = when (name.trim().lowercase().replace("ignot", "ingot")) {
    "wood", "tiber timber" -> R.drawable.nr_wood
    "copper ore" -> R.drawable.nr_copper_ore
    "iron ore" -> R.drawable.nr_iron_ore
    "silver ore" -> R.drawable.nr_silver_ore
    "gold ore" -> R.drawable.nr_gold_ore
    "copper ingot" -> R.drawable.nr_copper_ingot
    "bronze ingot" -> R.drawable.nr_bronze_ingot
    "silver ingot" -> R.drawable.nr_silver_ingot
    "gold ingot" -> R.drawable.nr_gold_ingot
    "bronze core" -> R.drawable.nr_bronze_core
    "scrap metal" -> R.drawable.nr_scrap_metal
    else -> R.drawable.nr_inventory
}
