/*
 * Hosts the drop screen and turns the user's choices into starting or stopping the DropService
 * foreground service. Files come in from share intents and from the document, folder and photo
 * pickers, and all of them go to the repository. Shared URIs are also kept in transientShares, so
 * startSharing can pass their read grants on to the service and onSaveInstanceState can keep them
 * when the activity is recreated. Turning sharing on runs a fixed chain: enableSharing asks for
 * missing permissions, then ensureBluetoothThenStart asks for Bluetooth unless legacy LAN is on,
 * then startSharing launches the service with requestedVisibility. Repository state is read fresh
 * at each step.
 */
package app.ralritix.drop

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class MainActivity : ComponentActivity() {
  private val repository by lazy { DropRepository.get(this) }
  /**
   * URIs from the latest share intent, at most 128; startSharing merges them into the service's
   * ClipData and onSaveInstanceState stores them under "pendingShareUris".
   */
  private val transientShares = mutableListOf<Uri>()
  /**
   * Visibility handed to the service by the next startSharing; it is set before each path that can
   * start sharing, because the permission and Bluetooth callbacks read it later.
   */
  private var requestedVisibility = NearbyVisibility.EVERYONE
  /**
   * Held as Compose state, so values re-read in onNewIntent after setContent still reach
   * DropScreen's initialAuditCard and initialAuditNonce.
   */
  private var showAuditOnLaunch by mutableStateOf(false)
  private var auditLaunchNonce by mutableStateOf<String?>(null)

  /**
   * The result map is ignored; missingSharingPermissions is checked again, so a denied
   * POST_NOTIFICATIONS alone never blocks starting.
   */
  private val requestPermissions = registerForActivityResult(
      ActivityResultContracts.RequestMultiplePermissions(),
  ) { result ->
    if (missingSharingPermissions().isEmpty()) {
      ensureBluetoothThenStart()
    } else {
      // The location-specific message is chosen only below API 33, with Wi-Fi transport, no legacy
      // LAN and fine location still denied; every other denial gets the general message.
      repository.showError(
          if (
              Build.VERSION.SDK_INT < 33 &&
              !repository.state.value.legacyLan &&
              repository.state.value.transport == DropTransport.WIFI &&
              ContextCompat.checkSelfPermission(
                  this,
                  android.Manifest.permission.ACCESS_FINE_LOCATION,
              ) != PackageManager.PERMISSION_GRANTED
          ) {
            "Android 10–12 krever tillatelse til presis posisjon for lokalt Wi-Fi. Ralritix Drop leser ikke GPS-posisjonen din."
          } else {
            "Tillat enheter i nærheten og lokalt nettverk for å bruke den valgte delingsmåten."
          },
      )
    }
  }

  /**
   * The adapter state is checked directly instead of the result code, so Bluetooth turned on by
   * any means counts.
   */
  private val enableBluetooth = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult(),
  ) {
    if (bluetoothEnabled()) startSharing() else repository.showError(getString(R.string.enable_bluetooth))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    readAuditRequest(intent)
    // The saved name is used when it parses; with no saved name valueOf throws and runCatching
    // yields null. The fallback is the repository visibility unless it is OFF, else EVERYONE. For
    // example, a fresh launch with the repository at OFF gives EVERYONE.
    requestedVisibility = runCatching {
      NearbyVisibility.valueOf(savedInstanceState?.getString("requestedVisibility").orEmpty())
    }.getOrNull() ?: repository.state.value.visibility
        .takeIf { it != NearbyVisibility.OFF }
        ?: NearbyVisibility.EVERYONE
    enableEdgeToEdge()
    // On recreation the launch intent is not processed again; the saved URIs are restored instead
    // and capped at 128 again.
    if (savedInstanceState == null) {
      consumeShare(intent)
    } else {
      transientShares += savedInstanceState.getParcelableArrayList<Uri>(
          "pendingShareUris",
      ).orEmpty().take(128)
    }
    setContent {
      val state by repository.state.collectAsStateWithLifecycle()
      val documentLauncher = rememberLauncherForActivityResult(
          ActivityResultContracts.OpenMultipleDocuments(),
      ) { repository.addFiles(it, persistUris = true) }
      val treeLauncher = rememberLauncherForActivityResult(
          ActivityResultContracts.OpenDocumentTree(),
      ) { uri -> uri?.let(repository::addFolder) }
      val imageLauncher = rememberLauncherForActivityResult(
          // The picker allows at most the system limit (usually 100); addFiles checks the 128-file cap.
          ActivityResultContracts.PickMultipleVisualMedia(),
      ) { repository.addFiles(it, persistUris = false) }
      // Remembered so the contact-based auto-start below is attempted at most once while this
      // composition lives.
      var attemptedContactDiscovery by remember { mutableStateOf(false) }

      // Runs each time the contact count changes. The first time contacts exist, it starts sharing
      // in CONTACTS visibility, but only if discovery was not turned off by hand, sharing is not
      // already enabled, Bluetooth is on and nothing is missing. It never shows a prompt.
      LaunchedEffect(state.contacts.size) {
        if (!attemptedContactDiscovery && state.contacts.isNotEmpty()) {
          attemptedContactDiscovery = true
          val manuallyStopped = getSharedPreferences("drop", MODE_PRIVATE)
              .getBoolean("manual_discovery_off", false)
          if (!manuallyStopped && !repository.state.value.enabled &&
              bluetoothEnabled() && missingSharingPermissions().isEmpty()) {
            requestedVisibility = NearbyVisibility.CONTACTS
            startSharing()
          }
        }
      }

      RalritixTheme {
        DropScreen(
            state = state,
            onToggle = { enabled ->
              chooseVisibility(
                  if (enabled) NearbyVisibility.EVERYONE else NearbyVisibility.OFF,
              )
            },
            onChooseFiles = { documentLauncher.launch(arrayOf("*/*")) },
            onChooseVisibility = { chooseVisibility(it) },
            onChooseLegacyLan = { legacy ->
              stopSharing()
              repository.setLegacyLan(legacy)
            },
            onChooseTransport = { chooseTransport(it) },
            onForgetContact = repository::forgetContact,
            onForgetAllContacts = repository::forgetAllContacts,
            onReloadFiles = {
              repository.clearSelection()
              transientShares.clear()
            },
            onSendTo = repository::sendTo,
            onCancelPeer = repository::cancelTransfer,
            onCancelOutgoing = repository::cancelPreparing,
            onConfirmPair = repository::confirmPair,
            onConfirmOffer = repository::confirmOffer,
            onClearNotice = repository::clearError,
            onAuditAction = {
              val selectedVisibility = repository.state.value.visibility
                  .takeIf { it != NearbyVisibility.OFF }
                  ?: if (repository.state.value.contacts.isNotEmpty()) {
                    // When visibility is OFF, CONTACTS is chosen if any contact is saved,
                    // otherwise EVERYONE; the action also clears manual_discovery_off.
                    NearbyVisibility.CONTACTS
                  } else {
                    NearbyVisibility.EVERYONE
                  }
              requestedVisibility = selectedVisibility
              getSharedPreferences("drop", MODE_PRIVATE)
                  .edit().putBoolean("manual_discovery_off", false).apply()
              if (missingSharingPermissions().isEmpty() && bluetoothEnabled()) {
                // If everything is already granted, discovery restarts with the chosen visibility
                // before the service starts. Otherwise the full permission and Bluetooth chain
                // runs.
                repository.restartDiscovery(selectedVisibility)
                startSharing()
              } else {
                enableSharing()
              }
            },
            onAddFolder = { treeLauncher.launch(null) },
            onAddPhotos = {
              imageLauncher.launch(
                  PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
              )
            },
            onForgetFile = repository::removeFile,
            onClearHistory = repository::clearHistory,
            onOpenDownloads = ::openDownloads,
            onOpenReceived = ::openDownload,
            initialAuditCard = showAuditOnLaunch,
            initialAuditNonce = auditLaunchNonce,
        )
      }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent keeps getIntent in step with the newest intent; the audit flags and any share are
    // then read from it.
    setIntent(intent)
    readAuditRequest(intent)
    consumeShare(intent)
  }

  private fun readAuditRequest(source: Intent?) {
    // Both fields are overwritten on every call, so an intent without these extras clears an
    // earlier audit request; the nonce is cut to 64 characters.
    showAuditOnLaunch = source?.getBooleanExtra("ralritix_show_identity", false) == true
    auditLaunchNonce = source?.getStringExtra("ralritix_audit_nonce")?.take(64)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // At most 128 URIs and the visibility name are saved; onCreate reads both back.
    outState.putParcelableArrayList(
        "pendingShareUris",
        ArrayList(transientShares.take(128)),
    )
    outState.putString("requestedVisibility", requestedVisibility.name)
    super.onSaveInstanceState(outState)
  }

  private fun consumeShare(source: Intent?) {
    // A null intent or any other action returns here without touching state.
    if (source?.action !in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) return
    val uris = mutableListOf<Uri>()
    if (source?.action == Intent.ACTION_SEND) {
      source.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::add)
    } else {
      source?.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::addAll)
    }
    // ClipData items are collected as well as EXTRA_STREAM, so a URI found in both is removed by
    // distinct below.
    source?.clipData?.let { clip ->
      repeat(clip.itemCount) { index -> clip.getItemAt(index).uri?.let(uris::add) }
    }
    val safeUris = uris.distinct().filter { it.scheme == ContentResolver.SCHEME_CONTENT }.take(129)
    // Returns before transientShares is replaced, so earlier shared URIs stay in place.
    if (safeUris.isEmpty()) {
      repository.showError(getString(R.string.photos_files_folders))
      return
    }
    transientShares.clear()
    transientShares += safeUris.take(128)
    repository.addFiles(safeUris, persistUris = false)
    // If sharing is already running, the service is started again with the current visibility, so
    // the new URIs reach it in its ClipData.
    if (repository.state.value.enabled) {
      requestedVisibility = repository.state.value.visibility
      startSharing()
    }
    // Clear the action so the same share is not consumed again.
    source?.action = null
  }

  /**
   * Below API 37 this counts as granted without a check; from 37 the permission is checked by its
   * string name.
   */
  private fun hasLocalNetworkPermission(): Boolean =
      Build.VERSION.SDK_INT < 37 || ContextCompat.checkSelfPermission(
          this,
          "android.permission.ACCESS_LOCAL_NETWORK",
      ) == PackageManager.PERMISSION_GRANTED

  /**
   * The flag is true only for OFF, and any other choice clears it. OFF stops sharing at once, with
   * no permission checks.
   */
  private fun chooseVisibility(mode: NearbyVisibility) {
    getSharedPreferences("drop", MODE_PRIVATE)
        .edit().putBoolean("manual_discovery_off", mode == NearbyVisibility.OFF).apply()
    if (mode == NearbyVisibility.OFF) {
      stopSharing()
      return
    }
    requestedVisibility = mode
    enableSharing()
  }

  private fun chooseTransport(transport: DropTransport) {
    repository.setTransport(transport)
    // Only a running Wi-Fi session with permissions now missing goes through enableSharing;
    // otherwise the transport is just stored.
    if (repository.state.value.enabled &&
        transport == DropTransport.WIFI &&
        missingSharingPermissions().isNotEmpty()) {
      requestedVisibility = repository.state.value.visibility
      enableSharing()
    }
  }

  /**
   * Builds the required list from legacyLan, transport and API level, then keeps only the
   * ungranted ones. For example, on API 32 with Wi-Fi transport and legacy LAN off, it needs
   * BLUETOOTH_CONNECT? No: that needs 31 or higher, so it is fine and coarse location, and both
   * are also added alongside the two Bluetooth permissions only from 31. With legacy LAN on, only
   * the local network permission can be required.
   */
  private fun missingSharingPermissions(): List<String> {
    val required = buildList {
      if ((repository.state.value.legacyLan ||
              repository.state.value.transport == DropTransport.WIFI) &&
          !hasLocalNetworkPermission()) {
        add("android.permission.ACCESS_LOCAL_NETWORK")
      }
      if (!repository.state.value.legacyLan) {
        if (Build.VERSION.SDK_INT >= 31) {
          add(android.Manifest.permission.BLUETOOTH_CONNECT)
          add(android.Manifest.permission.BLUETOOTH_ADVERTISE)
        }
        if (repository.state.value.transport == DropTransport.WIFI) {
          if (Build.VERSION.SDK_INT >= 33) {
            add(android.Manifest.permission.NEARBY_WIFI_DEVICES)
          } else {
            add(android.Manifest.permission.ACCESS_FINE_LOCATION)
            add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
          }
        }
      }
    }
    return required.filter {
      ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
  }

  private fun enableSharing() {
    val missing = missingSharingPermissions().toMutableList()
    // Optional for the nearby-sharing foreground service presentation; request it with
    // the same user action without ever blocking sending/receiving if denied.
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
            this,
            android.Manifest.permission.POST_NOTIFICATIONS,
        ) != PackageManager.PERMISSION_GRANTED) {
      missing += android.Manifest.permission.POST_NOTIFICATIONS
    }
    if (missing.isNotEmpty()) {
      requestPermissions.launch(missing.toTypedArray())
      return
    }
    ensureBluetoothThenStart()
  }

  /**
   * No adapter, or any exception from the lookup, counts as disabled.
   */
  private fun bluetoothEnabled(): Boolean =
      runCatching { getSystemService(BluetoothManager::class.java).adapter?.isEnabled == true }
          .getOrDefault(false)

  private fun ensureBluetoothThenStart() {
    // Returns after showing the prompt; starting then continues in the enableBluetooth callback.
    // If the prompt cannot be launched, an error is shown.
    if (!repository.state.value.legacyLan && !bluetoothEnabled()) {
      runCatching { enableBluetooth.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) }
          .onFailure { repository.showError(getString(R.string.enable_bluetooth)) }
      return
    }
    startSharing()
  }

  private fun startSharing() {
    // Returns silently, because callers such as the contact auto-start and consumeShare reach this
    // without a permission check of their own.
    if (missingSharingPermissions().isNotEmpty()) return
    val service = Intent(this, DropService::class.java)
        .putExtra("app.ralritix.drop.VISIBILITY", requestedVisibility.name)
    // Repository file URIs and transientShares are merged, filtered to content URIs, deduplicated
    // and capped at 128. They are then put into one ClipData, first item then the rest, with
    // FLAG_GRANT_READ_URI_PERMISSION so the service can read them.
    val grantedUris = (repository.state.value.files.map { it.uri } + transientShares)
        .filter { it.scheme == ContentResolver.SCHEME_CONTENT }
        .distinct()
        .take(128)
    if (grantedUris.isNotEmpty()) {
      service.clipData = android.content.ClipData.newRawUri(
          "Filer til Ralritix Drop",
          grantedUris.first(),
      ).apply {
        grantedUris.drop(1).forEach { uri -> addItem(android.content.ClipData.Item(uri)) }
      }
      service.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // A failure to start the service is shown with the exception message.
    runCatching { ContextCompat.startForegroundService(this, service) }
        .onFailure { repository.showError("Deling kunne ikke startes: ${it.message}") }
  }

  private fun stopSharing() {
    // The repository is stopped before the service is stopped.
    repository.stop()
    stopService(Intent(this, DropService::class.java))
  }

  private fun openDownload(uri: Uri) {
    runCatching {
      // The MIME type comes from the resolver, or application/octet-stream if unknown. Any
      // failure, such as no app to handle it, shows the missing_file message.
      startActivity(
          Intent(Intent.ACTION_VIEW)
              .setDataAndType(uri, contentResolver.getType(uri) ?: "application/octet-stream")
              .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
      )
    }.onFailure { repository.showError(getString(R.string.missing_file)) }
  }

  private fun openDownloads() {
    // Any failure, such as no app to handle the action, shows the same missing_file message.
    runCatching { startActivity(Intent("android.intent.action.VIEW_DOWNLOADS")) }
        .onFailure { repository.showError(getString(R.string.missing_file)) }
  }
}
