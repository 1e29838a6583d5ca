package com.velvonix.companion

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class RpgTest {
    @get:Rule(order = 0) val site = WebsiteStub()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    // Screens that load on opening start their request while composing, so the model is awaited.
    private fun open(vm: CompanionModel, screen: String) { rule.go(screen); rule.idle(vm) }
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).onFirst().assertExists()
    private fun first(vm: CompanionModel, text: String) { rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick(); rule.idle(vm) }
    private fun replace(field: String, text: String) = rule.onAllNodesWithText(field, substring = true).onFirst().performScrollTo().performTextReplacement(text)

    // State, inventory, quests, and bank savings saved on the stand-in.
    @Test fun charactersInventoryQuestsAndSavings() {
        val vm = signIn(rule, site, "aurelia.resident")
        open(vm, "Characters")
        has("Aurelia Valeria · slot 1"); has("Level 14 · 3120 XP · 1540 credits"); has("HP 96 / 110"); has("Shield 40 / 60")
        replace("Percent saved", "35")
        first(vm, "Save savings")
        rule.tap("quest rewards")
        replace("Percent saved", "60")
        first(vm, "Save savings")
        // Reloaded from the stand-in, so both values were stored there.
        first(vm, "Refresh characters")
        has("default 35% · quest rewards 60% · sales 10%")
        open(vm, "Inventory")
        has("Copper Ore ×12"); has("Stone ×8")
        open(vm, "Quests")
        has("Timber for the Forum · active"); has("No quests yet")
    }

    // Each RPG home card opens its screen (sample mode).
    @Test fun rpgHomeCardsOpenTheirScreens() {
        val vm = ViewModelProvider(rule.activity)[CompanionModel::class.java]
        rule.runOnIdle { vm.useDemo() }
        listOf(
            "Open characters" to "Sample Legionary · slot 1", "Open inventory" to "Scrap Metal ×10", "Open quests" to "No quests yet",
            "Open events" to "Guild gathering — SAMPLE", "Open Roman Activity" to "open to Roman citizens",
        ).forEach { (button, shown) ->
            rule.go("RPG")
            rule.tap(button)
            has(shown)
        }
        assertEquals("Roman Activity", vm.screen)
    }

    // Members with their presence and, for an admin, their active days.
    @Test fun romanActivityShowsPresence() {
        val vm = signIn(rule, site, "aurelia.resident")
        open(vm, "Roman Activity")
        rule.tap("Refresh activity")
        has("Cornelia Resident"); has("In Huntingdon"); has("In Bull"); has("Online elsewhere"); has("Offline"); has("24 active days")
    }

    // Events in their own zones; a publisher's editor checks the event before saving.
    @Test fun eventsListAndEditorPublishes() {
        val vm = signIn(rule, site, "aurelia.resident")
        open(vm, "Events")
        has("2027-07-04 18:00 EDT"); has("2027-08-15 21:00 CEST")
        rule.type("Title", "Senate session"); rule.type("Description", "Open to all citizens."); rule.type("Location", "Curia")
        replace("Time zone", "Europe/Rome")
        replace("Start (", "2026-13-01T19:30:00+01:00")
        rule.onNodeWithText("Save event").assertIsNotEnabled()
        replace("Start (", "2027-02-01T19:30:00+01:00")
        rule.onNodeWithText("Save event").assertIsEnabled()
        rule.tap("Save event")
        has("Senate session"); has("2027-02-01 19:30 CET")
    }

    // InventoryIcon's lookup: spaces, "ignot" and wood names find cells; other names find none.
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun atlasLookup() {
        val type = Class.forName("com.velvonix.companion.InventoryAtlas")
        val atlas = type.getDeclaredConstructor(AssetManager::class.java).apply { isAccessible = true }.newInstance(rule.activity.assets)
        val find = type.getDeclaredMethod("find", Array<String>::class.java).apply { isAccessible = true }
        fun cell(vararg names: String) = (find.invoke(atlas, names) as Bitmap?)?.getPixel(1, 1)
        // The placeholder sheet colours the cell at row r, column c as rgb(20 + 23r, 20 + 23c, 128).
        assertEquals(Color.rgb(20, 43, 128), cell("", "", "Copper Ore"))
        assertEquals(Color.rgb(43, 66, 128), cell(" Iron  Ignot"))
        assertEquals(Color.rgb(20, 20, 128), cell("stone", "Tiber Timber"))
        assertNull(cell("stone", "Stone"))
    }
}
