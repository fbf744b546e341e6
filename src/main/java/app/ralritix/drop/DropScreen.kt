/*
 * Builds the app's single Compose screen for nearby sharing from one DropState snapshot and turns
 * user actions into the callbacks DropScreen receives. RalritixTheme picks a light or dark
 * Material scheme, s looks up strings by resource name, and Glyph draws named icons; the peer card
 * helpers and Heading build on them. DropScreen lays out one lazy list of status, transfer, files,
 * devices, settings, contacts and history. It then draws dialogs over the list: pairing and
 * incoming-offer prompts driven by the state, and forget, reset and audit confirmations driven by
 * its own remembered flags. Confirmation dialogs clear their flag before calling back, so each
 * action runs once per tap.
 */
package app.ralritix.drop

import android.net.Uri
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RalritixTheme(content: @Composable () -> Unit) {
    // The dark scheme overrides only primary and secondary and keeps Material's defaults for
    // surface and text, while the light scheme also sets surface and onSurface from app colors.
    val colors = if (isSystemInDarkTheme()) {
        darkColorScheme(primary = colorResource(R.color.blue_on_dark), secondary = colorResource(R.color.secondary))
    } else {
        lightColorScheme(
            primary = colorResource(R.color.ralritix_blue),
            secondary = colorResource(R.color.secondary),
            surface = colorResource(R.color.surface),
            onSurface = colorResource(R.color.ink),
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}

/** The text of the string resource named [key]. */
@Composable
fun s(key: String): String {
    val context = LocalContext.current
    // getIdentifier returns 0 when no string has this name, and getString(0) then throws
    // Resources.NotFoundException, so every key passed here must exist as a string resource.
    return context.getString(context.resources.getIdentifier(key, "string", context.packageName))
}

/** A brand icon by name, see [BrandIconResources.resolve]. */
@Composable
fun Glyph(name: String, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    // The icon name is also used as the content description.
    Icon(painterResource(BrandIconResources.resolve(name)), contentDescription = name, modifier = modifier, tint = tint)
}

/** Binds one peer, turning the selection callback into a no-argument click handler. */
internal class SendContentPeerClick(
    private val onSelect: (Peer) -> Unit,
    private val peer: Peer,
) : () -> Unit {

    /**
     * Each card gets its own instance holding its peer, so the click handler needs no argument yet
     * still reports which peer was chosen.
     */
    override fun invoke() {
        onSelect(peer)
    }
}

/** The inside of one peer card: its icon, name and platform, and a check when selected. */
internal fun SendContentPeerContent(selectedPeer: String?, peer: Peer, state: DropState): @Composable () -> Unit = {
    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only a platform equal to "macOS" gets the mac icon; every other value, including an
        // empty one, shows the phone icon.
        Glyph(if (peer.platform == "macOS") "mac" else "phone", tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(peer.name, fontWeight = FontWeight.Medium)
            Text(
                if (peer.nearby) s(if (state.transport == DropTransport.WIFI) "wifi" else "bluetooth") else "${peer.platform} · ${peer.host}",
                fontSize = 12.sp,
            )
        }
        // The check appears on at most one card, the one whose id equals the id stored when that
        // peer was last sent to.
        if (selectedPeer == peer.id) DropScreenSlots.checkIcon16()
    }
}

@Composable
fun DropScreen(
    state: DropState,
    onToggle: (Boolean) -> Unit,
    onChooseFiles: () -> Unit,
    onChooseVisibility: (NearbyVisibility) -> Unit,
    onChooseLegacyLan: (Boolean) -> Unit,
    onChooseTransport: (DropTransport) -> Unit,
    onForgetContact: (String) -> Unit,
    onForgetAllContacts: () -> Unit,
    onReloadFiles: () -> Unit,
    onSendTo: (Peer) -> Unit,
    onCancelPeer: () -> Unit,
    onCancelOutgoing: () -> Unit,
    onConfirmPair: (Boolean, Boolean) -> Unit,
    onConfirmOffer: (Boolean) -> Unit,
    onClearNotice: () -> Unit,
    onAuditAction: () -> Unit,
    onAddFolder: () -> Unit,
    onAddPhotos: () -> Unit,
    onForgetFile: (Uri) -> Unit,
    onClearHistory: () -> Unit,
    onOpenDownloads: () -> Unit,
    onOpenReceived: (Uri) -> Unit,
    initialAuditCard: Boolean,
    initialAuditNonce: String?,
) {
    // Holds the id of the peer last chosen for sending; the peer item lambda sets it before
    // calling onSendTo.
    var selectedPeer by remember { mutableStateOf<String?>(null) }
    var showAudit by remember { mutableStateOf(false) }
    // null asks nothing, "" asks to forget every contact, anything else is the contact's id.
    var forgetting by remember { mutableStateOf<String?>(null) }
    var resettingHistory by remember { mutableStateOf(false) }
    // Keyed on both values, so a new nonce with initialAuditCard true reopens the audit dialog
    // even after the user closed it; this effect never sets the flag back to false.
    LaunchedEffect(initialAuditCard, initialAuditNonce) { if (initialAuditCard) showAudit = true }
    val labels = DropScreenSlots
    Surface(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().safeDrawingPadding().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Color.Unspecified leaves the tile drawable in its own colors instead of
                    // tinting it.
                    Icon(painterResource(R.drawable.md_app_tile), contentDescription = null, Modifier.width(32.dp), tint = Color.Unspecified)
                    Spacer(Modifier.width(8.dp))
                    Text(s("app_name"), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    Text(s("sharing"))
                    Spacer(Modifier.width(8.dp))
                    Switch(checked = state.enabled, onCheckedChange = onToggle)
                }
                Text(state.status)
                Text(state.nearbyStatus, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The code row is drawn only while the state has a manual code.
                state.manualCode?.let { code ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        labels.manualCodeText()
                        Text(": $code", fontWeight = FontWeight.Bold)
                    }
                }
                // Shows the remaining visible time as minutes and zero-padded seconds, for example
                // 125 seconds becomes "2:05"; at 0 or below nothing is shown.
                if (state.visibleSeconds > 0) Text("%d:%02d".format(state.visibleSeconds / 60, state.visibleSeconds % 60))
                // The port and addresses appear only when legacy LAN is on and a port above 0 is
                // bound.
                if (state.legacyLan && state.port > 0) Text("${s("port")}: ${state.port} ${state.localAddresses.joinToString()}")
            }
            // The error card is an extra list item that appears only while an error is set; its
            // button clears it through onClearNotice.
            state.error?.let { error ->
                item {
                    Surface(color = MaterialTheme.colorScheme.errorContainer, shape = MaterialTheme.shapes.medium) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Glyph("close", Modifier.width(20.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(error, Modifier.weight(1f))
                            TextButton(onClick = onClearNotice, content = labels.closeLabel)
                        }
                    }
                }
            }
            state.transfer?.let { transfer ->
                item {
                    Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.medium) {
                        Column(Modifier.fillMaxWidth().padding(12.dp)) {
                            Text(
                                "${s(if (transfer.receiving) "receiving" else "sending")} · ${transfer.peerName}",
                                fontWeight = FontWeight.Medium,
                            )
                            Text(transfer.phase)
                            if (transfer.fileName.isNotEmpty()) Text(transfer.fileName)
                            // Speed is converted to Long before formatting, so fractional bytes
                            // per second are dropped.
                            Text("${formatBytes(transfer.transferred)} / ${formatBytes(transfer.total)} · ${formatBytes(transfer.bytesPerSecond.toLong())}/s")
                            LinearProgressIndicator(
                                progress = { if (transfer.total > 0) transfer.transferred.toFloat() / transfer.total else 0f },
                                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                            )
                            OutlinedButton(onClick = onCancelPeer, content = labels.cancelOutlinedLabel)
                        }
                    }
                }
            }
            item { Heading("files", "file") }
            if (state.files.isEmpty()) item { Text(s("no_files"), fontSize = 14.sp) }
            // Files are keyed by their URI string, so each URI may appear only once; LazyColumn
            // rejects duplicate keys.
            items(state.files, key = { it.uri.toString() }) { file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Glyph(if (file.folderArchive) "folder" else "file")
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(file.name)
                        Text(formatBytes(file.size), fontSize = 12.sp)
                    }
                    // Removal passes the file's URI, the same value used as its list key.
                    TextButton(onClick = { onForgetFile(file.uri) }) { Text(s("remove")) }
                }
            }
            item {
                // The cancel row shows only while outgoing files are being prepared.
                if (state.preparing) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(s("preparing"), Modifier.weight(1f))
                        TextButton(onClick = onCancelOutgoing, content = labels.cancelLabel)
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onChooseFiles, content = labels.chooseFilesLabel)
                    OutlinedButton(onClick = onAddPhotos, content = labels.selectPhotosLabel)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onAddFolder, content = labels.chooseFolderLabel)
                    // This button appears only when at least one file is listed.
                    if (state.files.isNotEmpty()) TextButton(onClick = onReloadFiles, content = labels.clearLabel)
                }
            }
            item { Heading("devices", "search") }
            if (state.peers.isEmpty()) item { Text(s("no_devices"), fontSize = 14.sp) }
            // The item classes are called from a lambda: Compose does not add its parameters to a
            // class that implements a composable function type.
            val peerItem = SendContentPeerItem(state.peers, { peer -> selectedPeer = peer.id; onSendTo(peer) }, selectedPeer, state)
            // Each peer row is built by index from the same peerItem instance created above.
            items(state.peers.size) { index -> peerItem(this, index) }
            item { TextButton(onClick = onAuditAction, content = labels.scanAgainContent) }
            item { Heading("settings", "settings") }
            item(content = labels.visibleToItem)
            val modes = NearbyVisibility.entries
            // The visibility rows come from every NearbyVisibility entry, in declaration order.
            val visibilityItem = SettingsContentVisibilityItem(modes, state, onChooseVisibility)
            items(
                modes.size,
                key = SettingsContentKey({ it.name }, modes),
                contentType = SettingsContentContentType(SettingsContentNoContentType, modes),
            ) { index -> visibilityItem(this, index) }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(s("local_network"), Modifier.weight(1f))
                    Switch(checked = state.legacyLan, onCheckedChange = onChooseLegacyLan)
                }
            }
            item(content = labels.localNetworkNoteItem)
            item {
                Text(s("send_via"), fontWeight = FontWeight.Medium)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    DropTransport.entries.forEach { transport ->
                        Row(
                            Modifier.selectable(selected = state.transport == transport, onClick = { onChooseTransport(transport) }),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = state.transport == transport, onClick = null)
                            Text(s(if (transport == DropTransport.WIFI) "wifi" else "bluetooth"))
                        }
                        Spacer(Modifier.width(16.dp))
                    }
                }
            }
            item { Heading("contacts", "contacts") }
            if (state.contacts.isEmpty()) item(content = labels.noContactsItem)
            // Contacts are keyed by id, so ids must be unique within the list.
            items(state.contacts, key = { it.id }) { contact ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(contact.name)
                        Text(contact.platform, fontSize = 12.sp)
                    }
                    // Tapping only stores the id to open the confirmation dialog; nothing is
                    // forgotten until the user confirms.
                    TextButton(onClick = { forgetting = contact.id }, content = labels.forgetLabel)
                }
            }
            if (state.contacts.isNotEmpty()) {
                // The empty string marks a request to forget every contact, as the confirm handler
                // below checks.
                item { TextButton(onClick = { forgetting = "" }) { Text("${s("forget")}: ${s("all")}") } }
            }
            item { Heading("recent_received", "receive") }
            if (state.history.isEmpty()) item { Text(s("no_received"), fontSize = 14.sp) }
            items(state.history, key = { it.id }) { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Glyph(if (entry.receiving) "receive" else "send")
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        // An entry with an empty name shows the peer's name instead.
                        Text(entry.name.ifEmpty { entry.peerName })
                        Text("${entry.peerName} · ${entry.fileCount} · ${formatBytes(entry.bytes)}", fontSize = 12.sp)
                    }
                    // The open button appears only for entries with a saved URI.
                    entry.savedUri?.let { uri -> TextButton(onClick = { onOpenReceived(uri) }) { Text(s("open")) } }
                }
            }
            item {
                TextButton(onClick = onOpenDownloads, content = labels.openFolderContent)
                if (state.history.isNotEmpty()) TextButton(onClick = { resettingHistory = true }, content = labels.resetHistoryLabel)
                TextButton(onClick = { showAudit = true }, content = labels.androidDesignCheckLabel)
            }
        }
    }
    // The pairing dialog shows as long as the state holds a prompt, and its empty dismiss handler
    // means tapping outside does nothing; only the two buttons answer it.
    state.pairPrompt?.let { prompt ->
        var rememberContact by remember(prompt) { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = {},
            title = labels.pairTitleText,
            text = {
                Column {
                    Text(prompt.peerName)
                    Text(prompt.code, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    Text(s("pair_note"), fontSize = 13.sp)
                    // The remember option is offered only for nearby peers; for others it stays
                    // false when codes are confirmed.
                    if (prompt.nearby) {
                        Row(
                            Modifier.toggleable(value = rememberContact, onValueChange = { rememberContact = it }),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = rememberContact, onCheckedChange = null)
                            Text(s("remember_contact"))
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { onConfirmPair(true, rememberContact) }, content = labels.codesMatchLabel) },
            dismissButton = { TextButton(onClick = { onConfirmPair(false, false) }, content = labels.declineLabelAlt) },
        )
    }
    // The offer dialog also ignores outside taps and lists every offered file with its formatted
    // size.
    state.offerPrompt?.let { offer ->
        AlertDialog(
            onDismissRequest = {},
            title = labels.incomingTitleText,
            text = {
                Column {
                    Text(offer.peerName, fontWeight = FontWeight.Medium)
                    offer.files.forEach { Text("${it.name} · ${formatBytes(it.size)}") }
                }
            },
            confirmButton = { TextButton(onClick = { onConfirmOffer(true) }, content = labels.acceptLabel) },
            dismissButton = { TextButton(onClick = { onConfirmOffer(false) }, content = labels.declineLabel) },
        )
    }
    // Drawn whenever forgetting is non-null; dismissing or cancelling sets it back to null without
    // calling either callback.
    forgetting?.let { id ->
        AlertDialog(
            onDismissRequest = { forgetting = null },
            title = labels.forgetLabelConfirm,
            confirmButton = {
                TextButton(onClick = {
                    forgetting = null
                    if (id.isEmpty()) onForgetAllContacts() else onForgetContact(id)
                }, content = labels.forgetLabelAlt)
            },
            dismissButton = { TextButton(onClick = { forgetting = null }, content = labels.cancelLabelDialog) },
        )
    }
    // Only the confirm button calls onClearHistory; dismissing or cancelling just closes the
    // dialog.
    if (resettingHistory) {
        AlertDialog(
            onDismissRequest = { resettingHistory = false },
            title = labels.resetHistoryText,
            text = labels.resetHistoryNoteText,
            confirmButton = {
                TextButton(onClick = {
                    resettingHistory = false
                    onClearHistory()
                }, content = labels.doneLabelDialog)
            },
            dismissButton = { TextButton(onClick = { resettingHistory = false }, content = labels.cancelLabelRow) },
        )
    }
    // The audit dialog gets the same nonce that can reopen it, and its close callback only resets
    // the local flag.
    if (showAudit) AndroidIdentityDialog(initialAuditNonce) { showAudit = false }
}

/**
 * Section heading with a primary-tinted icon and 16.dp of space above it.
 */
@Composable
private fun Heading(key: String, icon: String) {
    Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Glyph(icon, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(s(key), style = MaterialTheme.typography.titleMedium)
    }
}
