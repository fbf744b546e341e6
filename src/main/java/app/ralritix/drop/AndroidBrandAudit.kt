/*
 * Renders every listed brand drawable in both light and dark night mode into an offscreen bitmap,
 * and counts a resource as failing when loading or drawing throws or when no pixel has any alpha.
 * It also compares the package name, version name, version code and a manifest meta-data revision
 * against UIBuildIdentity. run combines both results into a JSON report, writes it to app-private
 * storage through a temporary file and a rename, and returns it. AndroidIdentityDialog calls run
 * off the main thread and shows a status line, the brand icon grid and any failure details.
 */
package app.ralritix.drop

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Writes a lightweight local render audit for Android brand resources. */
object AndroidBrandAudit {
    /**
     * Prefixes keep the all, small and large sets apart, but a repeated key would overwrite the
     * earlier entry. run checks each entry once per night mode, so nativeResourceChecks equals
     * twice this map's size.
     */
    internal val resources: Map<String, Int> =
        buildMap {
            BrandIconResources.all.forEach { (name, id) -> put("md_icon_$name", id) }
            BrandIconResources.small.forEach { (name, id) -> put("md_icon_${name}_small", id) }
            BrandIconResources.large.forEach { (name, id) -> put("md_icon_${name}_large", id) }
            put("md_app_tile", R.drawable.md_app_tile)
            put("ic_launcher", R.mipmap.ic_launcher)
            put("ic_launcher_round", R.mipmap.ic_launcher_round)
            put("md_status_idle", R.drawable.md_status_idle)
            put("md_status_ready", R.drawable.md_status_ready)
            put("md_status_send", R.drawable.md_status_send)
            put("md_status_recv", R.drawable.md_status_recv)
            put("md_status_off", R.drawable.md_status_off)
            put("md_status_progress", R.drawable.md_status_progress)
            put("md_status_alert", R.drawable.md_status_alert)
        }

    /**
     * Loads drawables and writes a file, so callers run it off the main thread, as the dialog
     * does. The nonce is echoed into the report, or stored as JSON null when absent.
     */
    fun run(context: Context, nonce: String? = null): JSONObject {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val applicationInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
        )
        // Is null when the manifest has no meta-data bundle or no string under this key; that null
        // is reported as manifestRevision.
        val revision = applicationInfo.metaData?.getString("app.ralritix.drop.DESIGN_REVISION")
        val failures = mutableListOf<String>()
        var checks = 0

        listOf(Configuration.UI_MODE_NIGHT_NO, Configuration.UI_MODE_NIGHT_YES).forEach { mode ->
            val configuration = Configuration(context.resources.configuration).apply {
                // Clears only the night bits and sets the chosen mode, keeping the other uiMode
                // bits. A device currently in dark mode therefore still gets a light pass.
                uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or mode
            }
            // The derived context resolves night-qualified resources for this mode rather than for
            // the current system setting.
            val themed = context.createConfigurationContext(configuration)
            resources.forEach { (name, id) ->
                checks++
                val visible = runCatching {
                    // mutate keeps setBounds from changing state shared with other copies of the
                    // drawable. A null drawable becomes an exception, which runCatching turns into
                    // a failure.
                    val drawable = requireNotNull(themed.getDrawable(id)).mutate()
                    // The fixed 96x96 size is enough for a visibility test. Pixels are never
                    // compared against a reference, which is why pixelComparisonPerformed is
                    // reported as false.
                    val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
                    try {
                        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
                        drawable.draw(Canvas(bitmap))
                        // Scans all 9216 pixels, and a single pixel with alpha above zero makes
                        // the resource pass. A fully transparent drawable fails.
                        IntArray(bitmap.width * bitmap.height)
                            .also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
                            .any { Color.alpha(it) > 0 }
                    } finally {
                        // Recycled in finally, so the bitmap is freed even when drawing throws.
                        bitmap.recycle()
                    }
                }.getOrDefault(false)
                // Entries look like "md_status_off:dark", so a drawable broken only in one mode is
                // reported for that mode alone.
                if (!visible) failures += "$name:${if (mode == Configuration.UI_MODE_NIGHT_YES) "dark" else "light"}"
            }
        }

        // All four identity values must match exactly; a missing manifest revision is compared as
        // null.
        val buildOk = context.packageName == "app.ralritix.drop" &&
            packageInfo.versionName == UIBuildIdentity.version &&
            packageInfo.longVersionCode == UIBuildIdentity.build &&
            revision == UIBuildIdentity.revision
        return JSONObject().apply {
            put("nonce", nonce ?: JSONObject.NULL)
            put("package", context.packageName)
            put("version", packageInfo.versionName)
            put("versionCode", packageInfo.longVersionCode)
            put("uiRevision", UIBuildIdentity.revision)
            put("manifestRevision", revision ?: JSONObject.NULL)
            put("sourceApk", context.applicationInfo.sourceDir)
            put("nativeResourceChecks", checks)
            put("brandIcons", BrandIconResources.all.size)
            put("failedResources", JSONArray(failures))
            // ok needs both the identity match and zero drawable failures.
            put("ok", buildOk && failures.isEmpty())
            put("pixelComparisonPerformed", false)
            put("radioTransferTested", false)
        }.also { audit ->
            val output = File(context.filesDir, UIBuildIdentity.auditFile)
            val temporary = File(context.filesDir, "${UIBuildIdentity.auditFile}.tmp")
            temporary.writeText(audit.toString(2), Charsets.UTF_8)
            if (!temporary.renameTo(output)) error("Could not save local resource audit")
        }
    }
}

/**
 * The application context is passed to the background work so the audit holds no reference to the
 * activity.
 */
@Composable
fun AndroidIdentityDialog(nonce: String? = null, onClose: () -> Unit) {
    val context = LocalContext.current
    var report by remember { mutableStateOf<JSONObject?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }

    // Re-runs the audit whenever nonce changes, and is cancelled if the dialog leaves composition.
    LaunchedEffect(nonce) {
        val result = withContext(Dispatchers.Default) {
            runCatching { AndroidBrandAudit.run(context.applicationContext, nonce) }
        }
        // On success only report is set; on an exception only failure is set, holding the
        // exception's message.
        report = result.getOrNull()
        failure = result.exceptionOrNull()?.localizedMessage
    }

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text(s("ok")) }
        },
        title = { Text(s("android_about_title")) },
        text = {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { Text(s("android_about_intro"), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                item {
                    Text(
                        text = when {
                            // failure is tested first, so an error wins over any report; a null
                            // report means the audit is still running.
                            failure != null -> s("android_design_failed")
                            report == null -> s("android_design_wait")
                            report?.optBoolean("ok") == true -> s("android_design_ok")
                            else -> s("android_design_failed")
                        },
                        fontSize = 13.sp,
                    )
                }
                item {
                    Text(
                        s("android_okarina_intro"),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // One row of up to six brand icons per list item.
                BrandIconResources.all.keys.toList().chunked(6).forEach { row ->
                    item {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            row.forEach { name ->
                                Icon(
                                    painter = painterResource(BrandIconResources.resolve(name, 28f)),
                                    contentDescription = name,
                                    modifier = Modifier.size(28.dp),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            }
                        }
                    }
                }
                if (failure != null) {
                    // The Elvis fallback is there only because a delegated state property cannot
                    // be smart-cast after the null check.
                    item { Text(failure ?: "", fontSize = 11.sp) }
                }
                report?.let { audit ->
                    if (!audit.optBoolean("ok")) {
                        // Shows the raw JSON array text of the failing name:mode entries.
                        item { Text(report?.optJSONArray("failedResources").toString(), fontSize = 11.sp) }
                    }
                }
            }
        },
    )
}
