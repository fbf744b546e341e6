/*
 * Holds ready-made Compose slot contents (labels, icons, short text blocks and list items) for a
 * file-drop screen's buttons, dialogs, top bars and lazy lists, so call sites pass a shared lambda
 * instead of writing one inline. Each entry is an immutable val whose receiver type matches the
 * slot it fills. Text comes from s and icons from Glyph, both called with a key. All lookups and
 * theme reads run only when a slot is composed.
 */
package app.ralritix.drop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Because these are vals on a singleton object, each lambda is built once and the same reference
 * is handed to every call site on every composition. Several entries render the same key under
 * different names (for example five cancel labels and three done labels), so editing one leaves
 * the others as they are.
 */
internal object DropScreenSlots {
    /**
     * RowScope receivers fit Material3 button content slots, whose children are laid out in a row.
     * Plain () -> Unit entries fit title, text and icon slots.
     */
    internal val everyoneLabel: @Composable RowScope.() -> Unit = { Text(text = s("everyone")) }
    internal val doneLabel: @Composable RowScope.() -> Unit = { Text(text = s("done")) }
    internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(text = s("cancel")) }
    internal val manualCodeText: @Composable () -> Unit = { Text(text = s("manual_code")) }
    /**
     * Glyph takes a key, with an optional modifier as the second argument and an optional tint as
     * the third. Entries that pass only the key rely on Glyph's defaults.
     */
    internal val backIcon: @Composable () -> Unit = { Glyph("back") }
    internal val searchIcon: @Composable () -> Unit = { Glyph("search") }
    internal val settingsIcon: @Composable () -> Unit = { Glyph("settings") }
    internal val detailsLabel: @Composable RowScope.() -> Unit = { Text(text = s("details"), fontSize = 11.sp) }
    internal val closeIconSmall: @Composable () -> Unit = { Glyph("close", Modifier.size(16.dp)) }
    internal val chooseFilesText: @Composable () -> Unit = { Text(text = s("choose_files")) }
    internal val selectPhotosLabel: @Composable RowScope.() -> Unit = { Text(text = s("select_photos")) }
    internal val chooseFilesLabel: @Composable RowScope.() -> Unit = { Text(text = s("choose_files")) }
    internal val chooseFolderLabel: @Composable RowScope.() -> Unit = { Text(text = s("choose_folder")) }
    internal val cancelLabelDialog: @Composable RowScope.() -> Unit = { Text(text = s("cancel")) }
    internal val editFilesText: @Composable () -> Unit = { Text(text = s("edit_files")) }
    internal val closeIcon: @Composable () -> Unit = { Glyph("close") }
    internal val chooseFilesLabelButton: @Composable RowScope.() -> Unit = { Text(text = s("choose_files")) }
    internal val doneLabelButton: @Composable RowScope.() -> Unit = { Text(text = s("done")) }
    internal val closeLabel: @Composable RowScope.() -> Unit = { Text(text = s("close")) }
    internal val detailsText: @Composable () -> Unit = { Text(text = s("details")) }
    internal val doneLabelDialog: @Composable RowScope.() -> Unit = { Text(text = s("done")) }
    internal val helpText: @Composable () -> Unit = { Text(text = s("help")) }
    /**
     * spacedBy(16.dp) puts space only between children, so the three texts get two 16 dp gaps, 32
     * dp in all, and none at the outer edges.
     */
    internal val contactColumn: @Composable () -> Unit = { Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The order of these three texts is their order on screen, top to bottom.
        Text(s("contact_help"))
        Text(s("connection_help"))
        Text(s("repair_help"))
    } }
    internal val forgetLabelConfirm: @Composable () -> Unit = { Text(text = s("confirm_forget")) }
    internal val forgetLabel: @Composable RowScope.() -> Unit = { Text(text = s("forget")) }
    internal val cancelLabelButton: @Composable RowScope.() -> Unit = { Text(text = s("cancel")) }
    internal val incomingTitleText: @Composable () -> Unit = { Text(s("incoming_title")) }
    internal val acceptLabel: @Composable RowScope.() -> Unit = { Text(text = s("accept")) }
    internal val declineLabel: @Composable RowScope.() -> Unit = { Text(text = s("decline")) }
    internal val pairTitleText: @Composable () -> Unit = { Text(s("pair_title")) }
    internal val declineLabelAlt: @Composable RowScope.() -> Unit = { Text(text = s("decline")) }
    internal val codesMatchLabel: @Composable RowScope.() -> Unit = { Text(text = s("codes_match")) }
    /**
     * MaterialTheme.colorScheme is read when the slot composes, so the tint follows whatever theme
     * surrounds the call site, not the theme at the time the object was created.
     */
    internal val checkIcon16: @Composable () -> Unit = { Glyph("check", Modifier.size(16.dp), MaterialTheme.colorScheme.onPrimaryContainer) }
    internal val seeAllLabel: @Composable RowScope.() -> Unit = { Text(text = s("see_all")) }
    internal val editLabel: @Composable RowScope.() -> Unit = { Text(text = s("edit")) }
    /**
     * The icon, a 10 dp spacer and the text sit side by side in the button's row. scanAgainContent
     * and openFolderContent below use an 8 dp gap instead.
     */
    internal val sendButtonContent: @Composable RowScope.() -> Unit = { Glyph("send", tint = MaterialTheme.colorScheme.primary)
    Spacer(Modifier.width(10.dp))
    Text(s("choose_files")) }
    /**
     * This is the only row content here that sizes its icon explicitly (18 dp). The other row
     * contents leave size to Glyph.
     */
    internal val scanAgainContent: @Composable RowScope.() -> Unit = { Glyph("refresh", Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
    Spacer(Modifier.width(8.dp))
    Text(s("scan_again")) }
    internal val cancelOutlinedLabel: @Composable RowScope.() -> Unit = { Text(text = s("cancel")) }
    internal val searchText: @Composable () -> Unit = { Text(text = s("search")) }
    /**
     * Compared with checkIcon16 it is 2 dp smaller and uses primary rather than
     * onPrimaryContainer, so the two are not interchangeable.
     */
    internal val checkIcon14: @Composable () -> Unit = { Glyph("check", Modifier.size(14.dp), MaterialTheme.colorScheme.primary) }
    /**
     * LazyItemScope receivers let these lambdas be passed straight to a lazy list's item content.
     */
    internal val noContactsItem: @Composable LazyItemScope.() -> Unit = { Text(text = s("no_contacts"), fontSize = 14.sp) }
    internal val reconnectLabel: @Composable RowScope.() -> Unit = { Text(text = s("reconnect")) }
    internal val forgetLabelAlt: @Composable RowScope.() -> Unit = { Text(text = s("forget")) }
    internal val addDeviceLabel: @Composable RowScope.() -> Unit = { Text(text = s("add_device")) }
    internal val closeIconAlt: @Composable () -> Unit = { Glyph("close") }
    /**
     * The 12 dp top padding is on the text only, not on the divider.
     */
    internal val visibleToItem: @Composable LazyItemScope.() -> Unit = { HorizontalDivider()
    Text(text = s("visible_to"), fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 12.dp)) }
    internal val manualCodeLabel: @Composable RowScope.() -> Unit = { Text(text = s("manual_code")) }
    /**
     * keepOpenItem and localNetworkNoteItem share the same muted style (onSurfaceVariant, 12 sp),
     * while privacyNoteItem uses 13 sp.
     */
    internal val keepOpenItem: @Composable LazyItemScope.() -> Unit = { val keepOpen = s("keep_open")
    Text(keepOpen, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
    internal val localNetworkNoteItem: @Composable LazyItemScope.() -> Unit = { val localNetworkNote = s("local_network_note")
    Text(localNetworkNote, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
    internal val scanAgainLabel: @Composable RowScope.() -> Unit = { Text(text = s("scan_again")) }
    internal val openFolderContent: @Composable RowScope.() -> Unit = { Glyph("folder", tint = MaterialTheme.colorScheme.primary)
    Spacer(Modifier.width(8.dp))
    Text(s("open_folder")) }
    internal val resetHistoryLabel: @Composable RowScope.() -> Unit = { Text(text = s("reset_history")) }
    /**
     * Two looked-up strings A and B are joined in code as "A: B", so the separator is not
     * translated with them.
     */
    internal val languageItem: @Composable LazyItemScope.() -> Unit = { HorizontalDivider()
    Text(text = s("language") + ": " + s("system_language"), fontSize = 14.sp) }
    internal val privacyNoteItem: @Composable LazyItemScope.() -> Unit = { val privacyNote = s("privacy_note")
    Text(privacyNote, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
    internal val androidDesignCheckLabel: @Composable RowScope.() -> Unit = { Text(text = s("android_design_check")) }
    internal val helpLabel: @Composable RowScope.() -> Unit = { Text(text = s("help")) }
    internal val resetHistoryText: @Composable () -> Unit = { Text(text = s("reset_history")) }
    internal val resetHistoryNoteText: @Composable () -> Unit = { Text(text = s("reset_history_note")) }
    internal val cancelLabelRow: @Composable RowScope.() -> Unit = { Text(text = s("cancel")) }
    /**
     * Like the other labels, it only supplies content. Click behaviour and enabled state belong to
     * the button that receives it.
     */
    internal val clearLabel: @Composable RowScope.() -> Unit = { Text(text = s("clear")) }
}
