/*
 * Accepts ACTION_SEND and ACTION_SEND_MULTIPLE shares, but only after ApiClient reports a login.
 * Otherwise it offers to open MainActivity. handleIntent stores the shared text, URI, MIME type
 * and source, picks a content type and shows a confirm dialog. On API 33+ that dialog may first
 * request notification permission. doUpload sends the share in a coroutine, reports by
 * notification and toast, and closes the activity. If the error is AUTH_EXPIRED, it clears the
 * credentials and offers login instead.
 */
package com.landenor.lingxi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ShareReceiverActivity : AppCompatActivity() {

    private lateinit var apiClient: ApiClient
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Filled by handleIntent and read later by showConfirmDialog and doUpload; a new intent
     * overwrites all four.
     */
    private var shareMime: String? = null
    private var shareText: String? = null
    private var shareUri: Uri? = null
    private var sourceApp: String = ""

    /**
     * Holds the chosen type while the permission request is open, so the result callback knows
     * what to upload.
     */
    private var pendingContentType: String? = null

    /**
     * The grant result is ignored and the upload runs either way. When the permission was denied,
     * showNotification swallows the resulting SecurityException.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
            pendingContentType?.let { doUpload(it) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        apiClient = ApiClient(this)

        // Without a login, the intent is never processed; onNewIntent repeats the same check.
        if (!apiClient.isLoggedIn) {
            showLoginPrompt()
            return
        }

        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (apiClient.isLoggedIn) {
            handleIntent(intent)
        }
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) { finish(); return }
        if (intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_SEND_MULTIPLE) {
            finish(); return
        }

        shareMime = intent.type
        shareText = intent.getStringExtra(Intent.EXTRA_TEXT)
        // For multiple shares, only the first URI in the list is kept.
        shareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        if (shareUri == null && intent.action == Intent.ACTION_SEND_MULTIPLE) {
            val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
            if (!uris.isNullOrEmpty()) shareUri = uris[0]
        }

        sourceApp = getSourceApp(intent)

        // Chosen by MIME prefix: "image/png" gives "image". A null MIME or any other type, such as
        // "application/pdf", falls back to "text".
        val contentType = when {
            shareMime?.startsWith("image/") == true -> "image"
            shareMime?.startsWith("audio/") == true -> "audio"
            shareMime?.startsWith("video/") == true -> "video"
            else -> "text"
        }

        showConfirmDialog(contentType)
    }

    private fun showConfirmDialog(contentType: String) {
        val preview = when {
            // Text wins over a URI for the preview and is cut to 200 characters; a URI shows its
            // display name.
            shareText != null -> shareText!!.take(200)
            shareUri != null -> getFileName(shareUri!!)
            else -> ""
        }

        val view = layoutInflater.inflate(R.layout.dialog_share_confirm, null)
        view.findViewById<TextView>(R.id.dialogPreview).text = preview
        view.findViewById<TextView>(R.id.dialogType).text = contentType
        view.findViewById<TextView>(R.id.dialogSource).text = sourceApp

        AlertDialog.Builder(this).setTitle(R.string.share_confirm_title).setView(view)
            .setPositiveButton(R.string.send_btn) { _, _ ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    pendingContentType = contentType
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    return@setPositiveButton
                }
                doUpload(contentType)
            }
            .setNegativeButton(R.string.cancel_btn) { _, _ -> finish() }
            .setOnCancelListener { finish() }.show()
    }

    private fun doUpload(contentType: String) {
        scope.launch {
            val result = apiClient.uploadShare(contentType, shareText, shareUri, sourceApp)
            // uploadShare returns a Result; success and failure each end by closing the activity,
            // except that the login dialog closes it through its buttons.
            result.fold(
                onSuccess = { showNotification("已发送到知识库", ""); Toast.makeText(this@ShareReceiverActivity, "已发送到知识库", Toast.LENGTH_SHORT).show(); finish() },
                onFailure = {
                    if (it.message == "AUTH_EXPIRED") {
                        // The failure message "AUTH_EXPIRED" marks an expired session, so the
                        // stored token and user data are cleared before prompting login.
                        apiClient.jwtToken = null
                        apiClient.userJson = null
                        AlertDialog.Builder(this@ShareReceiverActivity)
                            .setTitle(R.string.login_title)
                            .setMessage("")
                            .setPositiveButton(R.string.login_btn) { _, _ ->
                                startActivity(Intent(this@ShareReceiverActivity, MainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                                finish()
                            }
                            .setNegativeButton(R.string.cancel_btn) { _, _ -> finish() }
                            .setOnCancelListener { finish() }.show()
                    } else {
                        // Any other failure shows the message in a notification and a long toast.
                        showNotification(getString(R.string.send_failed), it.message ?: "")
                        Toast.makeText(this@ShareReceiverActivity, "${it.message}", Toast.LENGTH_LONG).show(); finish()
                    }
                }
            )
        }
    }

    private fun showLoginPrompt() {
        AlertDialog.Builder(this).setTitle(R.string.login_title)
            .setMessage("")
            .setPositiveButton(R.string.login_btn) { _, _ ->
                val intent = Intent(this, MainActivity::class.java).apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
                // NEW_TASK with CLEAR_TOP brings up MainActivity in its own task; this share
                // activity then finishes.
                startActivity(intent); finish()
            }
            .setNegativeButton(R.string.cancel_btn) { _, _ -> finish() }
            .setOnCancelListener { finish() }.show()
    }

    private fun showNotification(title: String, body: String) {
        // Posts on the "lingxi_collections" channel with an auto-cancelling default-priority
        // notification.
        val notification = NotificationCompat.Builder(this, "lingxi_collections")
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title)
            .setContentText(body).setPriority(NotificationCompat.PRIORITY_DEFAULT).setAutoCancel(true).build()
        // The id is the current time truncated to Int, so successive notifications usually get
        // distinct ids. A SecurityException from a missing permission is ignored.
        try { NotificationManagerCompat.from(this).notify(System.currentTimeMillis().toInt(), notification) }
        catch (_: SecurityException) { }
    }

    /**
     * Tries three sources in order and returns the first non-blank one: the host of the
     * REFERRER_NAME string, the host of the REFERRER Uri, then the stream URI authority. It
     * returns "" if none gives a value.
     */
    private fun getSourceApp(intent: Intent): String {
        // 1. 从 REFERRER_NAME 获取来源
        val referrerExtra = intent.getStringExtra("android.intent.extra.REFERRER_NAME")
        if (referrerExtra != null) {
            try {
                val host = Uri.parse(referrerExtra).host
                if (!host.isNullOrBlank()) return host
            } catch (_: Exception) {}
        }

        // 2. 从 REFERRER 获取
        try {
            val referrer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("android.intent.extra.REFERRER", Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra("android.intent.extra.REFERRER")
            }
            if (referrer != null) {
                val host = referrer.host
                if (!host.isNullOrBlank()) return host
            }
        } catch (_: Exception) {}

        // 3. 从 URI authority 获取（引用式分享）
        val streamUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (streamUri != null) {
            val authority = streamUri.authority
            if (!authority.isNullOrBlank()) {
                // Authorities containing one of these prefixes are mapped to fixed package names;
                // any other authority is returned as is. For example,
                // "com.android.externalstorage.documents" contains "com.android" and becomes
                // "com.android.browser".
                return when {
                    authority.contains("com.ss.android") -> "com.ss.android.article.news"
                    authority.contains("com.tencent") -> "com.tencent.mm"
                    authority.contains("com.smile.gifshow") -> "com.smile.gifshow"
                    authority.contains("com.android") -> "com.android.browser"
                    else -> authority
                }
            }
        }

        return ""
    }

    private fun getFileName(uri: Uri): String {
        // Returns "" when the query yields no cursor, no rows or no DISPLAY_NAME column; use
        // closes the cursor on every path.
        val cursor = contentResolver.query(uri, null, null, null, null) ?: return ""
        cursor.use {
            if (it.moveToFirst()) {
                val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) return it.getString(nameIndex)
            }
        }
        return ""
    }

    /**
     * Cancelling the scope also stops an upload still in flight if the activity is destroyed
     * first.
     */
    override fun onDestroy() { super.onDestroy(); scope.cancel() }
}
