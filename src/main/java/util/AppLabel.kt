package util

import android.content.pm.PackageManager

/** The label that the launcher shows for the installed package. */
fun queryAppLabel(pm: PackageManager, packageName: String): String =
    pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
