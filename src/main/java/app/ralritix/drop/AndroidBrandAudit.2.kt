package app.ralritix.drop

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun AndroidIdentityDialog(nonce: String? = null, onClose: () -> Unit) {
    val context = LocalContext.current
    var report by remember { mutableStateOf<JSONObject?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }

    // Keyed on nonce, so a new nonce cancels the running audit and starts another; the same nonce
    // does not rerun it.
    LaunchedEffect(nonce) {
        val result = withContext(Dispatchers.Default) {
            // runCatching turns any thrown error into a failure, so the dialog stays open.
            runCatching { AndroidBrandAudit.run(context.applicationContext, nonce) }
        }
        // Exactly one of report and failure is non-null after each run.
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
                            // Failure wins; with neither set, the audit is still running.
                            failure != null -> s("android_design_failed")
                            report == null -> s("android_design_wait")
                            // A missing "ok" key reads as false, so a report without it shows the
                            // failed text.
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
                    // Delegated state cannot be smart-cast, so the elvis is needed even inside the
                    // null check.
                    item { Text(failure ?: "", fontSize = 11.sp) }
                }
                report?.let { audit ->
                    if (!audit.optBoolean("ok")) {
                        // If "failedResources" is absent, optJSONArray returns null and the text
                        // shows "null".
                        item { Text(report?.optJSONArray("failedResources").toString(), fontSize = 11.sp) }
                    }
                }
            }
        },
    )
}
