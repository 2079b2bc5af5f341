package com.landenor.lingxi

private fun isNewerVersion(latest: String, current: String): Boolean {
    if (latest.isBlank()) return false
    val latestParts = latest.split('.').map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
    val currentParts = current.split('.').map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(latestParts.size, currentParts.size)) {
        val lv = latestParts.getOrElse(i) { 0 }
        val cv = currentParts.getOrElse(i) { 0 }
        if (lv != cv) return lv > cv
    }
    return false
}
