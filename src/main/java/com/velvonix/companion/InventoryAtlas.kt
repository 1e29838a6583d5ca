/*
 * Resolves inventory item names to icon bitmaps cropped from sprite sheet assets. A CSV lookup
 * maps normalised names to a sheet and a grid cell. find tries each candidate name in turn,
 * decodes each sheet once into a cache and crops the matching cell. InventoryIcon keeps one atlas
 * in a file-level variable, created from the application assets on first use. When no name
 * matches, InventoryIcon falls back to RpgArt.
 */
package com.velvonix.companion

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import kotlin.math.roundToInt

private class InventoryAtlas(
    private val assets: AssetManager,
) {
    private val sheetCache = mutableMapOf<String, Bitmap>()
    /**
     * The CSV is parsed once at construction and its header row is skipped. Column 0 is the key,
     * column 1 is the sheet name, and columns 3 and 4 are the integer cell coordinates. A
     * duplicate key keeps the later row, and a short or non-numeric row throws.
     */
    private val cells =
        assets.open("inventory/NR_Atlas_Lookup.csv").bufferedReader().useLines { lines ->
            lines.drop(1).associate { line ->
                val columns = line.split(',').map { it.trim() }
                columns[0] to AtlasCell(columns[1], columns[3].toInt(), columns[4].toInt())
            }
        }

    /**
     * Each name is lowercased and trimmed, "ignot" is replaced with "ingot", and runs of
     * whitespace become underscores, so " Iron  Ignot " becomes "iron_ingot". The names "wood" and
     * "tiber_timber" fall back to wood_log.
     */
    fun find(vararg names: String): Bitmap? {
        val cell =
            names.firstNotNullOfOrNull { name ->
                val key = name.lowercase().trim().replace("ignot", "ingot").replace(Regex("\\s+"), "_")
                cells[key] ?: if (key == "wood" || key == "tiber_timber") cells["wood_log"] else null
            } ?: return null
        val sheet =
            sheetCache.getOrPut(cell.atlas) {
                assets.open("inventory/${cell.atlas}.png").use(BitmapFactory::decodeStream)
                    ?: error("Inventory atlas could not be decoded: ${cell.atlas}")
            }

        // Sheets are a 10x10 grid; edges are rounded so neighbouring cells share boundaries.
        fun boundary(cellIndex: Int, axisLength: Int) = (cellIndex * axisLength / 10f).roundToInt()

        // On a 1005px sheet, column 3 starts at 301.5, which rounds to 302, and ends at 402, so
        // the cell is 100px wide.
        val left = boundary(cell.column, sheet.width)
        val top = boundary(cell.row, sheet.height)
        val width = boundary(cell.column + 1, sheet.width) - left
        val height = boundary(cell.row + 1, sheet.height) - top
        return Bitmap.createBitmap(sheet, left, top, width, height)
    }
}

/**
 * Shared by every InventoryIcon so that the CSV is read and the sheets are decoded only once.
 */
private var sharedAtlas: InventoryAtlas? = null

@Composable
internal fun InventoryIcon(
    name: String,
    iconId: String,
    itemKey: String,
    modifier: Modifier = Modifier,
) {
    val assets = LocalContext.current.applicationContext.assets
    // The icon is recomputed only when the assets or one of the three names change, and the crop
    // runs during composition.
    val image =
        remember(assets, iconId, itemKey, name) {
            (sharedAtlas ?: InventoryAtlas(assets).also { sharedAtlas = it }).find(iconId, itemKey, name)?.asImageBitmap()
        }
    if (image == null) {
        RpgArt(inventoryArt(name), modifier)
    } else {
        Image(image, contentDescription = null, modifier = modifier)
    }
}
